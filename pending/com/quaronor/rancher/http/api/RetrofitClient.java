package com.quaronor.rancher.http.api;

import com.quaronor.rancher.App;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import unnamed.JsonConverterFactory;

class RetrofitClient {

  /**
   * Built once in the static initializer, so loading this class requires
   * App.Companion.getInstance() to be available.
   */
  private static final Retrofit retrofit;

  static {
    OkHttpClient client = new OkHttpClient.Builder()
        .b(20L, TimeUnit.SECONDS)
        .c(30L, TimeUnit.SECONDS)
        .a(30L, TimeUnit.SECONDS)
        .cookieJar(new PersistentCookieJar(App.Companion.getInstance()))
        .a();
    retrofit = new Retrofit.Builder()
        .client(client)
        .baseUrl( "https://app.farm.example/")
        .a(JsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.a())
        .a();
  }

  /**
   * Relative urls given to ApiService resolve against the base url above.
   */
  static <T> T create(Class<T> service) {
    return retrofit.create(service);
  }
}
