/*
 * Sends JSON POST requests with HttpURLConnection on a shared thread pool and hands the outcome to
 * a Callback through a main-looper Handler. The post overloads fill in a null header map or the
 * default timeout and serialize params with JSONObject, while postRequest sends a body the caller
 * already built. request does the network work. read drains whichever stream the status code
 * selects, and deliverSuccess or deliverFailure posts the result.
 */
package com.wellevex.network;

import android.os.Handler;
import android.os.Looper;

import com.wellevex.common.utils.FileUtils;
import com.wellevex.common.utils.LogUtils;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * JSON POST requests run on a background executor; callbacks arrive on the main thread.
 */
public class HttpUtils {
    /**
     * Applied as both the connect timeout and the read timeout.
     */
    private static final int DEFAULT_TIMEOUT_MS = 5000;
    /**
     * The cached pool creates threads as needed and reuses idle ones, so concurrent requests do
     * not wait behind each other.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    /**
     * onFailure gets the HTTP status with the error body, or -1 with the exception message.
     */
    public interface Callback {
        void onSuccess(String body);

        void onFailure(int code, String bodyOrMessage);
    }

    public static void post(String url, Map<String, String> headers, Map<String, Object> params, Callback callback) {
        post(url, headers, params, DEFAULT_TIMEOUT_MS, callback);
    }

    /**
     * The body is exactly new JSONObject(params).toString(), the string a request signature is
     * computed over.
     */
    public static void post(String url, Map<String, String> headers, Map<String, Object> params, int timeoutMs, Callback callback) {
        request(url, headers, new JSONObject(params).toString(), timeoutMs, callback);
    }

    public static void post(String url, Map<String, Object> params, Callback callback) {
        post(url, null, params, DEFAULT_TIMEOUT_MS, callback);
    }

    public static void post(String url, Map<String, Object> params, int timeoutMs, Callback callback) {
        post(url, null, params, timeoutMs, callback);
    }

    /**
     * A null body throws NullPointerException in the worker, which is caught and reported as
     * onFailure with -1.
     */
    public static void postRequest(String url, String body, Callback callback) {
        request(url, null, body, DEFAULT_TIMEOUT_MS, callback);
    }

    private static void request(final String url, final Map<String, String> headers, final String body,
                                final int timeoutMs, final Callback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setConnectTimeout(timeoutMs);
                    connection.setReadTimeout(timeoutMs);
                    connection.setDoOutput(true);
                    // Set before the caller's headers, so a Content-Type entry in headers replaces
                    // this value.
                    connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    if (headers != null) {
                        for (Map.Entry<String, String> header : headers.entrySet()) {
                            connection.setRequestProperty(header.getKey(), header.getValue());
                        }
                    }
                    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                    // Content-Length is the UTF-8 byte count, not the character count; for example
                    // "é" counts as 2 bytes. Fixed-length mode must be set before getOutputStream.
                    connection.setFixedLengthStreamingMode(bytes.length);
                    OutputStream out = connection.getOutputStream();
                    out.write(bytes);
                    out.close();

                    // Any 2xx status reads the body from the input stream; every other status
                    // reads from the error stream.
                    final int code = connection.getResponseCode();
                    boolean ok = code >= 200 && code < 300;
                    // getErrorStream can return null when the server sent no error body, and read
                    // then yields "".
                    final String response = read(ok ? connection.getInputStream() : connection.getErrorStream());
                    if (ok) {
                        deliverSuccess(callback, response);
                    } else {
                        deliverFailure(callback, code, response);
                    }
                } catch (Exception e) {
                    LogUtils.e("POST " + url + " failed", e);
                    deliverFailure(callback, -1, e.getMessage());
                } finally {
                    // The connection is released in every case; by this point the result has
                    // already been posted to the main thread.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
    }

    private static String read(InputStream in) throws IOException {
        return in == null ? "" : FileUtils.readStream(in);
    }

    /**
     * The callback must not be null, because it is invoked on the main thread with no check.
     */
    private static void deliverSuccess(final Callback callback, final String body) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(body);
            }
        });
    }

    private static void deliverFailure(final Callback callback, final int code, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(code, message);
            }
        });
    }
}
