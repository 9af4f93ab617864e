/*
 * Makes an OkHttp Cookie serializable: both fields are transient, so writeObject and readObject
 * carry the cookie's attributes by hand, in one fixed order that the two must keep in step. After
 * reading, the final cookie field stays null and the rebuilt cookie sits in decodedCookie, which
 * getCookie prefers.
 */
package com.quaronor.rancher.http.api;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import okhttp3.Cookie;

public class OkHttpCookies implements Serializable {

  private final transient Cookie cookie;
  private transient Cookie decodedCookie;

  public OkHttpCookies(Cookie cookie) {
    this.cookie = cookie;
  }

  public Cookie getCookie() {
    Cookie bestCookie = cookie;
    if (decodedCookie != null) {
      bestCookie = decodedCookie;
    }
    return bestCookie;
  }

  private void writeObject(ObjectOutputStream out) throws IOException {
    out.writeObject(cookie.name());
    out.writeObject(cookie.value());
    out.writeLong(cookie.expiresAt());
    out.writeObject(cookie.domain());
    out.writeObject(cookie.path());
    out.writeBoolean(cookie.secure());
    out.writeBoolean(cookie.httpOnly());
    out.writeBoolean(cookie.hostOnly());
    out.writeBoolean(cookie.persistent());
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    String name = (String) in.readObject();
    String value = (String) in.readObject();
    long expiresAt = in.readLong();
    String domain = (String) in.readObject();
    String path = (String) in.readObject();
    boolean secure = in.readBoolean();
    boolean httpOnly = in.readBoolean();
    boolean hostOnly = in.readBoolean();
    // the last flag is read but not restored
    in.readBoolean();

    // Setting expiresAt on the builder marks the rebuilt cookie persistent.
    Cookie.Builder builder = new Cookie.Builder()
        .name(name)
        .value(value)
        .expiresAt(expiresAt);
    // hostOnlyDomain keeps the host-only flag; domain also matches subdomains.
    builder = hostOnly ? builder.hostOnlyDomain(domain) : builder.domain(domain);
    builder = builder.path(path);
    // secure and httpOnly take no argument, so they are applied only when the stored flag was set.
    builder = secure ? builder.secure() : builder;
    builder = httpOnly ? builder.httpOnly() : builder;

    decodedCookie = builder.build();
  }
}
