/*
 * Sends a JSON body by POST and turns a 200 answer into an object of the given class with Gson.
 * Both public entry points share post(), which reads its timeout from Trio.with() on every call,
 * so the Trio singleton has to be in place first. The asynchronous form runs post() on a new
 * thread and hands the outcome to the main looper. The synchronous form blocks and returns null
 * instead of an error.
 */
package com.symevia.nnpredict.Utils;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.symevia.nnpredict.Http.HttpCallback;
import com.symevia.nnpredict.TrioWrap.Trio;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * POSTs a JSON body and parses the JSON answer with Gson; the timeout is Trio's user timeout.
 */
public class HttpUtil {
    private static final Gson gson = new Gson();

    /**
     * Posts on a background thread and calls back on the main looper. A failed connection, a
     * non-200 answer or an unparsable body calls onError.
     */
    public static <T> void sendPostRequest(final String url, final String json, final Class<T> clazz, final HttpCallback<T> callback) {
        // Bound to the main looper rather than the caller's thread, so the callback runs on the
        // main thread whichever thread called.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final T result = post(url, json, clazz);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(result);
                        }
                    });
                } catch (final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // String.valueOf(e) is the exception's class and message, e.g.
                            // "java.io.IOException: HTTP 500" for a server error.
                            callback.onError(String.valueOf(e));
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Blocks the calling thread; null on any failure.
     */
    public static <T> T sendPostRequestSync(String url, String json, Class<T> clazz) {
        try {
            return post(url, json, clazz);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static <T> T post(String url, String json, Class<T> clazz) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // The same milliseconds bound the connect and the read separately, so one call can
            // wait up to about twice the value; 0 means no timeout for HttpURLConnection.
            int timeOut = Trio.with().getUserTimeOut();
            conn.setConnectTimeout(timeOut);
            conn.setReadTimeout(timeOut);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(json.getBytes("UTF-8"));
            out.close();
            // Any code other than 200, including other 2xx codes, throws.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            Reader reader = new InputStreamReader(conn.getInputStream(), "UTF-8");
            try {
                return gson.fromJson(reader, clazz);
            } finally {
                reader.close();
            }
        } finally {
            conn.disconnect();
        }
    }
}
