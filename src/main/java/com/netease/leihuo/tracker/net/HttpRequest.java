/*
 * Builds and sends one HTTP call with HttpURLConnection and hands the outcome to a Callback as an
 * HttpResponse. execute wraps the request in a RequestTask, which picks a Handler before send runs
 * on a background thread. send then builds the URL (scheme added, parameters appended as a query
 * for GET) and the body by content type, gzips any body for POST or PUT, and reads the reply. Each
 * outcome, whether a 200 body, a non-200 status or a thrown exception, goes through
 * notifyCallback. notifyCallback posts to the Handler when one is set and otherwise calls back on
 * the sending thread.
 */
package com.netease.leihuo.tracker.net;

import android.net.Uri;
import android.os.Handler;

import com.netease.leihuo.tracker.json.JsonUtil;
import com.netease.leihuo.tracker.util.Md5Util;
import com.netease.leihuo.tracker.util.RandomUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class HttpRequest {
    private static final String TAG = "HttpRequest";
    private static final String SDK_NAME = "UX_SDK";
    private static final String USER_AGENT_KEY = "User-Agent";
    private static final String CONTENT_ENCODING_KEY = "Content-Encoding";
    /**
     * Both timeouts are in milliseconds, so connecting and reading may each wait up to one minute.
     */
    private static final int CONNECT_TIMEOUT = 60000;
    private static final int READ_TIMEOUT = 60000;

    private String url;
    /**
     * Serialized only for TEXT_PLAIN (through toString) and APPLICATION_JSON; the form content
     * types ignore it.
     */
    protected Object body;
    /**
     * Appended to the URL as query parameters only when the method is GET.
     */
    protected Map<String, Object> params;
    protected HttpMethod method;
    protected ContentType contentType;
    /**
     * Passed to the callback with every response, so callers can match replies to requests.
     */
    protected String requestId;
    Callback callback;
    /**
     * Set by RequestTask before sending; when null, the callback runs on the thread that calls
     * send.
     */
    Handler handler = null;
    /**
     * Cached User-Agent value; volatile so a value built on one thread is seen by others.
     */
    private volatile String userAgent = null;

    public interface Callback {
        void onComplete(String requestId, HttpResponse response);
    }

    /**
     * Creates a GET request with an empty HashMap of parameters and multipart content type;
     * package code or subclasses fill the protected params field before sending.
     */
    public HttpRequest(String url, Callback callback) {
        this(url, new HashMap<String, Object>(), callback);
    }

    private HttpRequest(String url, Map<String, Object> params, Callback callback) {
        this(url, params, HttpMethod.GET, callback);
    }

    private HttpRequest(String url, Map<String, Object> params, HttpMethod httpMethod, Callback callback) {
        this(url, params, httpMethod, ContentType.MULTIPART_FORM_DATA_VALUE, callback);
    }

    private HttpRequest(String url, Map<String, Object> params, HttpMethod httpMethod, ContentType contentType, Callback callback) {
        this.url = url;
        this.params = params;
        this.method = httpMethod;
        this.contentType = contentType;
        this.callback = callback;
        // The request id is the MD5 of 16 random characters plus the current millisecond time,
        // with the plain millisecond time string passed as the default.
        String uuid = Md5Util.md5OrDefault(RandomUtil.randomString(16) + System.currentTimeMillis(),
                "" + System.currentTimeMillis());
        this.requestId = uuid;
        new StringBuilder("generate request id:").append(uuid);
    }

    private static Callback getCallback(HttpRequest httpRequest) {
        return httpRequest.callback;
    }

    private static String normalizeUrl(String rawUrl) {
        if (rawUrl == null) {
            return null;
        }
        String trim = rawUrl.trim();
        return !trim.startsWith("http://") && !trim.startsWith("https://") ? "http://".concat(String.valueOf(trim)) : trim;
    }

    private void setHandler(Handler handler) {
        this.handler = handler;
    }

    private void notifyCallback(final HttpResponse response) {
        Runnable command = new Runnable() {
            @Override
            public void run() {
                Callback callback = getCallback(HttpRequest.this);
                if (callback != null) {
                    callback.onComplete(requestId, response);
                }
            }
        };
        // With a Handler, the callback is queued to that Handler's looper thread and send can
        // return before it runs; without one, it runs synchronously inside send.
        if (handler != null) {
            handler.post(command);
        } else {
            command.run();
        }
    }

    private static byte[] gzip(byte[] data) {
        GZIPOutputStream gzipStream = null;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            gzipStream = new GZIPOutputStream(byteArrayOutputStream);
            gzipStream.write(data);
            gzipStream.flush();
            // The stream is closed before the buffer is read because the gzip trailer is written
            // on close. The finally block closes again to release the deflater when write throws.
            gzipStream.close();
            return byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
            // Compression failures surface as a RuntimeException, which send's catch turns into an
            // error response.
            throw new RuntimeException(e);
        } finally {
            if (gzipStream != null) {
                try {
                    gzipStream.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private String buildUrl() {
        return appendQueryParams(normalizeUrl(url));
    }

    private String buildBody() {
        // GET sends no body; send treats null as an empty byte array.
        if (method == HttpMethod.GET) {
            return null;
        }
        switch (contentType) {
            case TEXT_PLAIN: {
                new StringBuilder("build text request body:").append(body);
                // A null body throws here, and send reports that as a failed response.
                return body.toString();
            }
            case APPLICATION_JSON: {
                return JsonUtil.toJson(body);
            }
            case MULTIPART_FORM_DATA_VALUE: {
                // Both form branches reach the empty string returned after the switch, and send
                // writes nothing for a zero-length body.
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    if (entry.getValue() != null) {
                        entry.getValue();
                    }
                }
                break;
            }
            case APPLICATION_FORM_URLENCODED_VALUE: {
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    if (entry.getValue() != null) {
                        entry.getValue();
                    }
                }
                break;
            }
            default:
                return "";
        }
        return "";
    }

    private String appendQueryParams(String baseUrl) {
        if (method != HttpMethod.GET) {
            return baseUrl;
        }
        Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue() == null ? "" : entry.getValue().toString());
        }
        return builder.toString();
    }

    private String getUserAgent() {
        String cached = userAgent;
        // An empty cached string counts as missing; two threads may both build it, but they
        // produce the same value.
        if (cached != null && cached.length() > 0) {
            return cached;
        }
        // Joins the SDK name and version with a dot, then a semicolon and the http.agent system
        // property, giving "UX_SDK.1.1.3;" plus that property; if it is unset, the suffix is the
        // text null.
        String agent = String.format("%s.%s", SDK_NAME, "1.1.3") + ";" + getSystemUserAgent();
        userAgent = agent;
        return agent;
    }

    private static String getSystemUserAgent() {
        return System.getProperty("http.agent");
    }

    public final void execute() {
        // Sends asynchronously: RequestTask sets the callback Handler in onPreExecute and then
        // calls send on a background thread.
        new RequestTask(this).execute();
    }

    // Runs the request synchronously and reports the result through the callback.
    public final void send() {
        HttpURLConnection httpURLConnection = null;
        OutputStream outputStream = null;
        InputStream inputStream = null;
        BufferedReader bufferedReader = null;
        try {
            // Start time for the elapsed cost computed after the response is read.
            long currentTimeMillis = System.currentTimeMillis();
            String requestUrl = appendQueryParams(normalizeUrl(url));
            // openConnection does not connect yet, so the settings below must all be applied
            // before getOutputStream or getResponseCode.
            httpURLConnection = (HttpURLConnection) new URL(requestUrl).openConnection();
            byte[] emptyBody = new byte[0];
            byte[] bytes;
            boolean doOutput;
            String requestBody = buildBody();
            new StringBuilder("method:").append(method);
            if (requestBody != null) {
                bytes = requestBody.getBytes("UTF-8");
            } else {
                bytes = emptyBody;
            }
            httpURLConnection.setRequestMethod(method.name());
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setConnectTimeout(CONNECT_TIMEOUT);
            httpURLConnection.setReadTimeout(READ_TIMEOUT);
            httpURLConnection.addRequestProperty(USER_AGENT_KEY, getUserAgent());
            // Content-Encoding gzip is declared for every method, including GET and DELETE, which
            // send no body.
            httpURLConnection.addRequestProperty(CONTENT_ENCODING_KEY, "gzip");
            // Only POST and PUT enable output, so a body built for DELETE is never written.
            if (method == HttpMethod.POST || method == HttpMethod.PUT) {
                httpURLConnection.setDoOutput(true);
                doOutput = true;
            } else {
                doOutput = false;
            }
            // Falls back to text/plain when contentType is null.
            httpURLConnection.setRequestProperty("Content-Type", contentType != null ? contentType.value : ContentType.TEXT_PLAIN.value);
            // A zero-length body skips opening the output stream entirely.
            if (doOutput && bytes.length > 0) {
                outputStream = httpURLConnection.getOutputStream();
                outputStream.write(gzip(bytes));
                outputStream.flush();
                outputStream.close();
            }
            int responseCode = httpURLConnection.getResponseCode();
            // Any status other than exactly 200, including other 2xx codes, is reported as an
            // error; getHeaderField(null) supplies the status line for the message.
            if (responseCode != 200) {
                notifyCallback(new HttpResponse(new RuntimeException("Non-200 response to " + method + " to URL: " + requestUrl + " : " + httpURLConnection.getHeaderField(null))));
                httpURLConnection.disconnect();
            } else {
                inputStream = httpURLConnection.getInputStream();
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder sb = new StringBuilder();
                while (true) {
                    // readLine drops line terminators, so a multi-line body arrives joined without
                    // newlines; the reader decodes with the platform default charset.
                    String line = bufferedReader.readLine();
                    if (line == null) {
                        break;
                    }
                    sb.append(line);
                }
                long cost = System.currentTimeMillis() - currentTimeMillis;
                new StringBuilder("statusCode:").append(responseCode).append(",response").append(sb.toString());
                new StringBuilder("uri:").append(requestUrl).append(" finish,cost:").append(cost);
                notifyCallback(new HttpResponse(responseCode, sb.toString()));
            }
        } catch (Exception e) {
            // Any exception from URL parsing, connecting, compressing or reading becomes an
            // HttpResponse carrying it, with status 0.
            notifyCallback(new HttpResponse(e));
            new StringBuilder("request failed,").append(e);
        } finally {
            // Cleanup runs on every path, and each close is guarded so that one failure does not
            // skip the rest.
            if (httpURLConnection != null) {
                try {
                    httpURLConnection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
