/*
 * Builds a URL-encoded form from the map, posts it, parses the JSON reply with Gson into the
 * requested class, and hands the object or a failure to the ResultCallback. PostTask carries the
 * path, data, type and callback. doInBackground returns either a T or an Exception as a plain
 * Object, so onPostExecute can tell them apart on the main thread. Both calls use the thread pool
 * executor, so several requests can run at once.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.quaronor.rancher.UrlConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The unifypay SDK's calls to its payment gateway, which here is the backend at UrlConfig's base
 * URL (a billing service: it lists pay types and answers pay requests; nothing here marks an order
 * paid). Each call is a form POST run on an AsyncTask, answered on the main thread; the returned
 * task may be cancelled, and then no answer comes.
 */
public class PayApi {

    /** Failure code for a request that got no usable reply (network error, HTTP error, bad JSON). */
    public static final int NETWORK_ERROR = 10004;

    /**
     * Posts to unifypay/payTypes and yields a PayTypeInfo.
     */
    public static AsyncTask requestPayTypes(Context context, Map<String, String> data, ResultCallback<PayTypeInfo> callback) {
        return new PostTask<>("unifypay/payTypes", data, PayTypeInfo.class, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Posts to unifypay/pay. The callback gets a PayResult whatever its code, because only
     * transport and parse failures reach onFailure.
     */
    public static AsyncTask requestPay(Map<String, String> data, ResultCallback<PayResult> callback) {
        return new PostTask<>("unifypay/pay", data, PayResult.class, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The result type is Object, so one return value can carry either the parsed T or the
     * Exception that stopped it.
     */
    private static class PostTask<T> extends AsyncTask<Void, Void, Object> {
        private final String path;
        private final Map<String, String> data;
        private final Class<T> type;
        private final ResultCallback<T> callback;

        PostTask(String path, Map<String, String> data, Class<T> type, ResultCallback<T> callback) {
            this.path = path;
            this.data = data;
            this.type = type;
            this.callback = callback;
        }

        @Override
        protected Object doInBackground(Void... voids) {
            HttpURLConnection connection = null;
            try {
                StringBuilder form = new StringBuilder();
                for (Map.Entry<String, String> entry : data.entrySet()) {
                    // A null value drops the whole pair rather than sending an empty field. For
                    // example, {a=1, b=null, c=x y} becomes a=1&c=x+y, in map iteration order.
                    if (entry.getValue() == null) continue;
                    // The separator goes before every pair except the first, so an empty or
                    // all-null map gives an empty body.
                    if (form.length() > 0) form.append('&');
                    form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
                byte[] body = form.toString().getBytes(StandardCharsets.UTF_8);
                // The base URL is read on every request and the path is appended to it as is.
                connection = (HttpURLConnection) new URL(UrlConfig.INSTANCE.getBaseUrl() + path).openConnection();
                connection.setRequestMethod("POST");
                // Connecting gives up after 20 s and each read after 30 s; either timeout throws
                // and becomes a failure.
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(30000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
                int status = connection.getResponseCode();
                // Any status other than 200, other 2xx codes included, is a failure whose message
                // carries the status.
                if (status != HttpURLConnection.HTTP_OK) {
                    return new Exception("请求失败(" + status + ")");
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = in.read(buffer)) > 0) bytes.write(buffer, 0, n);
                }
                // The reply bytes are decoded as UTF-8 before parsing; fields missing from the
                // JSON stay null in the result.
                T result = new Gson().fromJson(new String(bytes.toByteArray(), StandardCharsets.UTF_8), type);
                // Gson gives null for an empty body. That is turned into a failure, so onSuccess
                // never receives null.
                return result == null ? new Exception("返回数据为空") : result;
            } catch (Exception e) {
                // Every exception, including encoding, URL and JSON errors, is returned rather
                // than thrown, so it reaches the callback.
                return e;
            } finally {
                // Runs on every path, success or failure, and releases the connection.
                if (connection != null) connection.disconnect();
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void onPostExecute(Object result) {
            // All failures share NETWORK_ERROR; the exception's message, which may be null, is
            // appended to the text.
            if (result instanceof Exception) {
                callback.onFailure(NETWORK_ERROR, "网络请求失败：" + ((Exception) result).getMessage());
            } else {
                // The unchecked cast holds because doInBackground only ever returns a T or an
                // Exception.
                callback.onSuccess((T) result);
            }
        }
    }
}
