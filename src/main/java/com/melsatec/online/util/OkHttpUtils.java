/*
 * Every request goes through one shared client. Its CookieInterceptor adds the stored cookies to
 * both post() and syncPost() and saves new ones from each reply. post() enqueues on OkHttp's
 * threads and hands each result to deliver(), which reposts it to the main looper and drops it if
 * the call was cancelled in between. cancel() finds calls by the tag post() set, which
 * BaseActivity uses in onDestroy.
 */
package com.melsatec.online.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.melsatec.online.APP;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * POSTs to the backend. Keeps the session cookies (userInfo, kejuid) in the same preferences as
 * net/NetTask and sends them with every request, whatever the host; callbacks run on the main
 * thread, and none runs after its tag was cancelled.
 */
public final class OkHttpUtils {
    private static final String TAG = "OkHttpUtils";
    /**
     * These file and key names are where the cookies live; renaming them makes cookies stored
     * under the old names unreachable here.
     */
    private static final String SP_USER_STATUS = "com.melsatec.online.user.status";
    private static final String SP_COOKIE_USER_INFO = "com.melsatec.onlineuser.cookie.userInfo";
    private static final String SP_COOKIE_KEJU_ID = "com.melsatec.onlineuser.cookie.kejuId";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * A single client means a single dispatcher, which cancel() searches for tagged calls.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(new CookieInterceptor())
            .build();

    private OkHttpUtils() {
    }

    /**
     * POSTs params as a JSON object (null: an empty body); cb gets the body on the main thread
     */
    public static void post(String url, Map<String, ?> params, String tag, final SimpleOkCallBack cb) {
        // The map is copied into a HashMap for JSONObject, e.g. {"id":3}. A null map gives an
        // empty body that still carries the JSON media type.
        String body = params == null ? "" : new JSONObject(new HashMap<>(params)).toString();
        Request request = new Request.Builder()
                .url(url)
                .tag(tag)
                .post(RequestBody.create(JSON, body))
                .build();
        // enqueue calls back on an OkHttp worker thread, not the main thread, hence deliver().
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                deliver(call, new Runnable() {
                    @Override
                    public void run() {
                        cb.onFailure(e);
                    }
                });
            }

            @Override
            public void onResponse(final Call call, Response response) {
                final String s;
                try {
                    if (!response.isSuccessful()) {
                        // A non-2xx reply goes through the same failure path, so cb.onFailure sees
                        // an IOException such as "HTTP 404 <url>".
                        onFailure(call, new IOException("HTTP " + response.code() + " " + url));
                        return;
                    }
                    // The body is read in full before the finally block closes the response, which
                    // also runs on both early returns.
                    s = response.body().string();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                } finally {
                    response.close();
                }
                deliver(call, new Runnable() {
                    @Override
                    public void run() {
                        cb.onResponse(s);
                    }
                });
            }
        });
    }

    /**
     * a blocking POST with the given extra headers; the caller reads and closes the body
     */
    public static Response syncPost(String url, Map<String, String> headers) throws IOException {
        Request.Builder builder = new Request.Builder()
                .url(url)
                .post(RequestBody.create(null, new byte[0]));
        // header() replaces any earlier value of the same name; a null map adds none. The
        // interceptor runs after this, so a non-empty stored cookie replaces any Cookie header
        // given here.
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
        }
        // execute() blocks until the reply headers arrive, so this belongs on a background thread;
        // GifView calls it from APP's pool.
        return client.newCall(builder.build()).execute();
    }

    /**
     * cancels the queued and running requests sent under tag; their callbacks are not called
     */
    public static void cancel(String tag) {
        // A null tag matches nothing, so calls sent without a tag can't be cancelled here.
        if (tag == null) {
            return;
        }
        // Both lists are searched: queued calls are waiting for a dispatcher slot, running ones
        // are in flight.
        for (Call call : client.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : client.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    /**
     * isCanceled() is checked when the post runs on the main thread, so a cancel() made on the
     * main thread before then drops the callback.
     */
    private static void deliver(final Call call, final Runnable callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!call.isCanceled()) {
                    callback.run();
                }
            }
        });
    }

    /**
     * Sends the stored cookies and stores the userInfo and kejuid cookies a reply sets.
     */
    private static class CookieInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            // Preferences are read on every request, so a cookie saved by one reply is sent with
            // the next; this needs APP.context() to be set.
            SharedPreferences sp = APP.context().getSharedPreferences(SP_USER_STATUS, Context.MODE_PRIVATE);
            // userInfo is stored as "name=value;", so plain joining gives e.g.
            // "userInfo=abc;kejuid=...". kejuid is kept as its whole Set-Cookie value.
            String cookie = sp.getString(SP_COOKIE_USER_INFO, "") + sp.getString(SP_COOKIE_KEJU_ID, "");
            Request request = chain.request();
            if (!cookie.isEmpty()) {
                request = request.newBuilder().header("Cookie", cookie).build();
            }
            Response response = chain.proceed(request);
            List<String> cookies = response.headers("Set-Cookie");
            // Only userInfo and kejuid are kept; a later header of the same name overwrites an
            // earlier one. apply() updates memory at once and writes to disk in the background.
            if (!cookies.isEmpty()) {
                SharedPreferences.Editor editor = sp.edit();
                for (String c : cookies) {
                    if (c.startsWith("userInfo")) {
                        editor.putString(SP_COOKIE_USER_INFO, c.split(";")[0] + ";");
                    } else if (c.startsWith("kejuid")) {
                        editor.putString(SP_COOKIE_KEJU_ID, c);
                    }
                }
                editor.apply();
            }
            return response;
        }
    }

    /**
     * Callback of post(); both methods run on the main thread.
     */
    public static class SimpleOkCallBack {
        public void onResponse(String s) {
        }

        /**
         * The default only logs; override it to show the failure to the user.
         */
        public void onFailure(IOException e) {
            Log.w(TAG, "request failed", e);
        }
    }
}
