/*
 * Turns ApiService calls into Observables for callers: each request subscribes on the io
 * scheduler, is observed on the main thread, and is unwrapped by flatResponse into its data, an
 * ApiException, or completion. The typed methods first check the network, then convert the untyped
 * data into the requested class or list by writing it to JSON and parsing it back. addPublicParams
 * stamps the shared client fields onto the params before a GET query string or a POST form is
 * built. The ApiService is created lazily and kept in a static field that every call shares.
 */
package com.quaronor.rancher.http.api;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.quaronor.rancher.App;
import com.quaronor.rancher.R;
import com.quaronor.rancher.exception.ApiException;
import com.quaronor.rancher.utils.AppInfo;
import com.quaronor.rancher.utils.AppPrefs;
import com.quaronor.rancher.utils.GsonUtils;
import com.quaronor.rancher.utils.LogUtils;
import com.quaronor.rancher.utils.NetworkUtils;
import com.quaronor.rancher.utils.QueryStringUtil;
import com.quaronor.rancher.utils.ToastUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONStringer;

public class HttpUtil {

    private static final String TAG = "HttpUtils";
    /**
     * Used both as the fallback text to parse and as a value to compare against, so an empty
     * object and a missing payload give the same parsed result.
     */
    private static final String EMPTY_JSON_OBJECT = "{}";
    /**
     * Built on first use by getApi and reused by every request after that.
     */
    private static ApiService api;

    private HttpUtil() {
    }

    /**
     * Mutates and returns the same map; a null map comes back null with nothing added. appVersion
     * is added only when missing, so a caller's value wins, while the other six keys overwrite
     * whatever was there. Example: {"id":"5"} leaves with eight entries.
     */
    public static Map<String, String> addPublicParams(Map<String, String> params) {
        if (params != null) {

            if (!params.containsKey("appVersion")) {
                params.put("appVersion", AppInfo.getVersionName());
            }
            // The token is read on every call, so a newly saved token applies to the next request.
            params.put("token", AppPrefs.getInstance().getString(AppPrefs.keyUserToken));
            params.put("client", "Android");
            params.put("deviceVersion", Build.VERSION.RELEASE + "");
            params.put("dataSource", AppPrefs.getInstance().getString(AppPrefs.keyDatasource1));

            params.put("appName", AppPrefs.getInstance().getString(AppPrefs.keyAppName));
            // Brand and device names are joined with no separator.
            params.put("deviceInfo", Build.BRAND + Build.DEVICE);

        }
        return params;
    }

    /**
     * Success hands the data straight to the emitter. A failure is reported only when emitter.isDisposed()
     * is false: code "2" ends the stream, any other code becomes an ApiException.
     */
    private static <T> Observable<T> flatResponse(final HttpResponseBody<T> response) {
        return Observable.create(new ObservableOnSubscribe<T>() {
            @Override
            public void subscribe(ObservableEmitter<T> emitter) {
                // Logged when the Observable is subscribed, once per subscriber.
                LogUtils.show("Request: Response = [code = " + response.getCode() + ", msg = " + response.getErrorMessage() + ", data = " + response.getResponse() + "]");

                if (response.isSuccess()) {
                    emitter.onNext(response.getResponse());
                } else if (!emitter.isDisposed()) {
                    if ("2".equals(response.getCode())) {
                        // code "2" completes the stream without an error
                        emitter.onComplete();
                    } else {
                        try {
                            // getResponse() is not null here because every caller in this class
                            // swaps a null payload for an empty string first; the catch prints
                            // anything that onError throws.
                            emitter.onError(new ApiException(response.getCode(), response.getErrorMessage(), response.getResponse().toString()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

    }

    /**
     * Creates the service once, on the first call, through RetrofitClient, and caches it in api.
     */
    private static ApiService getApi() {
        if (api == null) {
            api = RetrofitClient.create(ApiService.class);
        }
        return api;
    }

    /**
     * Untyped GET: logs the url, then emits the payload in the generic form Gson decoded it into,
     * or errors or completes as flatResponse decides.
     */
    public static <T> Observable<Object> getData(String url) {
        LogUtils.show("Request: URL_Get = " + url);

        // Because flatMap comes after observeOn, flatResponse and any map a caller adds run on the
        // main thread.
        return getApi().get(url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new Function<HttpResponseBody<Object>, ObservableSource<?>>() {
                    @Override
                    public ObservableSource<Object> apply(HttpResponseBody<Object> httpResponseBody) {
                        // A null payload becomes an empty string, so flatResponse can call
                        // toString on it and the typed mappers can treat it as no data.
                        if (httpResponseBody.getResponse() == null) {
                            httpResponseBody.setResponse("");
                        }

                        return flatResponse(httpResponseBody);
                    }
                });
    }

    /**
     * Typed GET: the public params are added, turned into a query string and appended to url, and
     * the payload is parsed into clazz.
     */
    public static <T> Observable<T> getData(String url, Map<String, String> params, final Class<T> clazz) {
        Observable<T> result;
        // When offline, the toast is shown, yet a request chain is still built and returned.
        if (!NetworkUtils.isNetworkAvailable()) {
            ToastUtil.showToast(App.Companion.getInstance(), App.Companion.getInstance().getResources().getString(R.string.no_net));
            result = getData(url + QueryStringUtil.Companion.buildQueryString(addPublicParams(params)))
                    .map(new Function<Object, T>() {
                        @Override
                        public T apply(Object o) {
                            return null;
                        }
                    });

        } else {
            result = getData(url + QueryStringUtil.Companion.buildQueryString(addPublicParams(params))).map(new Function<Object, T>() {
                @Override
                public T apply(Object object) {
                    // Gson decoded the payload into generic maps and lists; writing it back to
                    // JSON lets it be parsed into the requested class.
                    String json = GsonUtils.toJson(object);
                    // Three forms count as no data: empty text, a JSON string with nothing in it
                    // (the form that the "" set in place of a null payload takes), and an empty
                    // object; all three parse clazz from {}.
                    if (TextUtils.isEmpty(json) || json.equals("\"\"") || json.equals(EMPTY_JSON_OBJECT)) {
                        return GsonUtils.fromJson(EMPTY_JSON_OBJECT, clazz);
                    } else {
                        return GsonUtils.fromJson(json, clazz);
                    }
                }
            });
        }
        return result;
    }

    /**
     * Builds the fixed JSON text {"noData":"no"}; if JSONStringer throws, the trace is printed and
     * the stringer's current text is returned.
     */
    public static String getEmptyData() {
        JSONStringer jsonStringer = new JSONStringer();
        try {
            jsonStringer.object();
            jsonStringer.key("noData");
            jsonStringer.value("no");
            jsonStringer.endObject();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonStringer.toString();
    }

    /**
     * Works like the typed GET, but the payload is parsed as a list of clazz, and a no-data
     * payload gives the list parsed from [] instead of an object.
     */
    public static <T> Observable<List<T>> getListData(String url, Map<String, String> params, final Class<T> clazz) {
        if (!NetworkUtils.isNetworkAvailable()) {
            ToastUtil.showToast(App.Companion.getInstance(), App.Companion.getInstance().getResources().getString(R.string.no_net));
            return getData(url + QueryStringUtil.Companion.buildQueryString(addPublicParams(params))).map(new Function<Object, List<T>>() {
                @Override
                public List<T> apply(Object o) {
                    return null;
                }
            });

        } else {
            return getData(url + QueryStringUtil.Companion.buildQueryString(addPublicParams(params))).map(new Function<Object, List<T>>() {
                @Override
                public List<T> apply(Object object) {
                    String json = GsonUtils.toJson(object);
                    if (TextUtils.isEmpty(json) || json.equals("\"\"") || json.equals(EMPTY_JSON_OBJECT)) {
                        return GsonUtils.fromJsonList("[]", clazz);
                    } else {
                        return GsonUtils.fromJsonList(json, clazz);
                    }
                }
            });
        }
    }

    /**
     * Form-encoded POST: builds a log line like "a=1, b=2" from params, then sends params
     * unchanged. Null entries and empty keys are left out of the log only, and a null value prints
     * as null.
     */
    public static <T> Observable<Object> post(String url, Map<String, String> params) {

        StringBuilder sb = new StringBuilder();
        if (params != null) {
            Iterator it = params.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();

                if (entry == null) {
                    continue;
                }

                String key = (String) entry.getKey();
                String value = (String) entry.getValue();

                if (TextUtils.isEmpty(key)) {
                    continue;
                }

                // The separator goes before every pair except the first.
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(key);
                sb.append("=");
                sb.append(value);
            }
        }

        LogUtils.show("Request: URL_Post = " + url + ", params = [" + sb.toString() + "]");

        // Same threading and null-payload handling as the untyped GET.
        return getApi().post(url, params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new Function<HttpResponseBody<Object>, ObservableSource<Object>>() {
                    @Override
                    public ObservableSource<Object> apply(HttpResponseBody<Object> httpResponseBody) {
                        if (httpResponseBody.getResponse() == null) {
                            httpResponseBody.setResponse("");
                        }
                        return flatResponse(httpResponseBody);
                    }
                });
    }

    /**
     * Typed POST: the public params are stamped on and sent as the form, and the payload is parsed
     * into clazz as in the typed GET. params must be non-null, since its toString is logged first.
     */
    public static <T> Observable<T> postData(String url, Map<String, String> params, final Class<T> clazz) {
        Observable<T> result;
        Log.i("tag9", "请求地址=" + url + "\n" + "请求参数=" + params.toString());
        if (!NetworkUtils.isNetworkAvailable()) {
            ToastUtil.showToast(App.Companion.getInstance(), App.Companion.getInstance().getResources().getString(R.string.no_net));
            // The offline branch builds its chain from getData with a query string rather than
            // from post.
            result = getData(url + QueryStringUtil.Companion.buildQueryString(HttpUtil.addPublicParams(params)))
                    .map(new Function<Object, T>() {
                        @Override
                        public T apply(Object o) {
                            return null;
                        }
                    });
        } else {
            // addPublicParams mutates params, so the caller's map also holds the public fields
            // afterwards.
            result = post(url, HttpUtil.addPublicParams(params)).map(new Function<Object, T>() {
                @Override
                public T apply(Object object) {
                    String json = GsonUtils.toJson(object);

                    Log.i("tag5", "数据==" + json);
                    if (TextUtils.isEmpty(json) || json.equals("\"\"") || json.equals(EMPTY_JSON_OBJECT)) {
                        return GsonUtils.fromJson(EMPTY_JSON_OBJECT, clazz);
                    } else {
                        return GsonUtils.fromJson(json, clazz);
                    }
                }
            });
        }
        return result;
    }

    /**
     * Multipart upload of one file part plus named parts; the public params are not added here.
     * The no-data check leaves out the {} comparison, but {} is then parsed as is, which gives the
     * same result.
     */
    public static <T> Observable<T> postDataFile(String url, MultipartBody.Part file, Map<String, RequestBody> params, final Class<T> clazz) {
        Observable<T> result;
        if (!NetworkUtils.isNetworkAvailable()) {
            ToastUtil.showToast(App.Companion.getInstance(), App.Companion.getInstance().getResources().getString(R.string.no_net));
            // Offline, the chain is built from a GET on the bare url.
            result = getData(url)
                    .map(new Function<Object, T>() {
                        @Override
                        public T apply(Object o) {
                            return null;
                        }
                    });
        } else {
            result = getApi().upload(url, file, params)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap(new Function<HttpResponseBody<Object>, ObservableSource<Object>>() {
                        @Override
                        public ObservableSource<Object> apply(HttpResponseBody<Object> httpResponseBody) {
                            if (httpResponseBody.getResponse() == null) {
                                httpResponseBody.setResponse("");
                            }
                            return flatResponse(httpResponseBody);
                        }
                    }).map(new Function<Object, T>() {
                        @Override
                        public T apply(Object object) {
                            String json = GsonUtils.toJson(object);
                            if (TextUtils.isEmpty(json) || json.equals("\"\"")) {
                                return GsonUtils.fromJson(EMPTY_JSON_OBJECT, clazz);
                            } else {
                                return GsonUtils.fromJson(json, clazz);
                            }
                        }
                    });
        }
        return result;
    }


}
