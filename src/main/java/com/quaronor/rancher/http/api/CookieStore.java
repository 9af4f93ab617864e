/*
 * Persists OkHttp cookies across runs. The constructor loads every stored entry into an in-memory
 * map. add updates the map and SharedPreferences together under the same domain|name|path key, and
 * get answers requests from the map alone. Each stored value is a serialized wrapper written as
 * one-line Base64 by encode and read back by decode. get and add share the map under the object's
 * lock.
 */
package com.quaronor.rancher.http.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * Cookies kept in memory and in SharedPreferences (one entry per domain, name and path), written
 * through OkHttpCookies so that a session cookie outlives the process.
 */
public class CookieStore {

  private static final String PREFS = "cookie_store";
  private final SharedPreferences prefs;
  private final Map<String, Cookie> cookies = new LinkedHashMap<>();

  public CookieStore(Context context) {
    prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // Entries that fail to decode are left out of the map. Loaded cookies may already have
    // expired; get filters those out.
    for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
      Cookie cookie = decode(String.valueOf(entry.getValue()));
      if (cookie != null) {
        cookies.put(entry.getKey(), cookie);
      }
    }
  }

  public synchronized List<Cookie> get(HttpUrl url) {
    List<Cookie> result = new ArrayList<>();
    long now = System.currentTimeMillis();
    for (Cookie cookie : cookies.values()) {
      // Expiry is checked on every call, so a cookie that lapses while stored stops being sent at
      // once. matches applies OkHttp's domain, path and secure rules.
      if (cookie.expiresAt() > now && cookie.matches(url)) {
        result.add(cookie);
      }
    }
    return result;
  }

  public synchronized void add(HttpUrl url, Cookie cookie) {
    // Same domain, name and path means the same cookie, so a newer one replaces the stored one
    // under a key such as host|sid|/.
    String key = cookie.domain() + "|" + cookie.name() + "|" + cookie.path();
    // A cookie that arrives already expired is how a server deletes one, so it is dropped from
    // both stores rather than saved.
    if (cookie.expiresAt() <= System.currentTimeMillis()) {
      cookies.remove(key);
      prefs.edit().remove(key).apply();
    } else {
      cookies.put(key, cookie);
      prefs.edit().putString(key, encode(cookie)).apply();
    }
  }

  private static String encode(Cookie cookie) {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bytes);
      out.writeObject(new OkHttpCookies(cookie));
      // Closing flushes the object stream's buffer into bytes; read before that, the array could
      // be incomplete.
      out.close();
      return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    } catch (Exception e) {
      return "";
    }
  }

  private static Cookie decode(String text) {
    try {
      // Any failure, whether bad Base64, another class or a broken stream, ends in null.
      ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)));
      return ((OkHttpCookies) in.readObject()).getCookie();
    } catch (Exception e) {
      return null;
    }
  }
}
