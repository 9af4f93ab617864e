package com.quaronor.rancher.http.api;

import java.util.Map;

import io.reactivex.e;

import okhttp3.v;
import okhttp3.z;

import unnamed.FieldMap;
import unnamed.GET;
import unnamed.Multipart;
import unnamed.POST;
import unnamed.Part;
import unnamed.PartMap;
import unnamed.Url;

public interface ApiService {

  @GET()
  e<HttpResponseBody<Object>> get(@Url String url);

  @POST()
  e<HttpResponseBody<Object>> post(@Url String url, @FieldMap Map<String, String> params);

  /**
   * Multipart: file is sent as one part and each params entry as another.
   */
  @Multipart
  @POST()
  e<HttpResponseBody<Object>> upload(@Url String url, @Part v.b file, @PartMap Map<String, z> params);
}
