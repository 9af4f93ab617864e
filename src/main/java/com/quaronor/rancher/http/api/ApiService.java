/*
 * Retrofit interface with three calls, each taking its url per call through @Url and returning an
 * Observable of HttpResponseBody: a plain GET, a form-encoded POST of string fields, and a
 * multipart POST of one file part plus named parts.
 */
package com.quaronor.rancher.http.api;

import java.util.Map;

import io.reactivex.Observable;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Url;

public interface ApiService {

  @GET()
  Observable<HttpResponseBody<Object>> get(@Url String url);

  @FormUrlEncoded
  @POST()
  Observable<HttpResponseBody<Object>> post(@Url String url, @FieldMap Map<String, String> params);

  @Multipart
  @POST()
  Observable<HttpResponseBody<Object>> upload(@Url String url, @Part MultipartBody.Part file, @PartMap Map<String, RequestBody> params);
}
