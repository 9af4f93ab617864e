/*
 * Routes OkHttp's cookie traffic to a static CookieStore: each cookie that a response sets is
 * added one at a time, and requests load theirs from the store by url.
 */
package com.quaronor.rancher.http.api;

import android.content.Context;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * Cookie jar backed by a shared cookie store.
 */
public class PersistentCookieJar implements CookieJar {

  private static CookieStore cookieStore;
  private static Context context;

  /**
   * Only the first instance builds the store, with its own context; later ones only replace the
   * static context field.
   */
  public PersistentCookieJar(Context ctx) {
    context = ctx;
    if (cookieStore == null) {
      cookieStore = new CookieStore(context);
    }
  }

  @Override
  public List<Cookie> loadForRequest(HttpUrl url) {
    return cookieStore.get(url);
  }

  @Override
  public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
    if (cookies != null && cookies.size() > 0) {
      for (Cookie item : cookies) {
        cookieStore.add(url, item);
      }
    }
  }

}
