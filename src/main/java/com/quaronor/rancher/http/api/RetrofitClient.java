/*
 * Builds one shared Retrofit instance when the class is first initialized: an OkHttp client with a
 * 20-second read timeout, 30-second write and connect timeouts and a persistent cookie jar, Gson
 * for bodies, and RxJava2 adapters so service methods can return Observables. The base url is read
 * only at that moment.
 */
package com.quaronor.rancher.http.api;

import com.quaronor.rancher.App;
import com.quaronor.rancher.UrlConfig;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

class RetrofitClient {

  private static final Retrofit retrofit;

  static {
    OkHttpClient client = new OkHttpClient.Builder()
        .readTimeout(20L, TimeUnit.SECONDS)
        .writeTimeout(30L, TimeUnit.SECONDS)
        .connectTimeout(30L, TimeUnit.SECONDS)
        .cookieJar(new PersistentCookieJar(App.Companion.getInstance()))
        .build();
    retrofit = new Retrofit.Builder()
        .client(client)
        .baseUrl(UrlConfig.INSTANCE.getBaseUrl())
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build();
  }

  /**
   * Relative urls given to ApiService resolve against the base url (UrlConfig's setting).
   */
  static <T> T create(Class<T> service) {
    return retrofit.create(service);
  }
}
