/*
 * Gets a captcha token by loading a captcha page in a new WebView and waiting for the page to
 * navigate to a custom-scheme URL that carries the token. The client reports through the callback
 * at most once per request: success on that navigation, failure on a page error or timeout. The
 * static handler on the main looper runs both the timeouts and the deferred WebView teardown.
 */
package com.wellevex.platform.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.wellevex.common.utils.LogUtils;

/**
 * @description 通过 WebView 加载验证码页面获取 captcha token
 */
public class CaptchaHelper {

    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A process-wide switch shared by all requests; when it is off, requests succeed at once with
     * an empty token.
     */
    private static boolean enabled = true;

    public static void setEnabled(boolean enabled) {
        CaptchaHelper.enabled = enabled;
    }

    public static void requestCaptcha(Context context, final CaptchaCallback callback) {

        if (!enabled) {
            LogUtils.e("\u9a8c\u8bc1\u7801\u8bf7\u6c42\u5173\u95ed\uff0c\u76f4\u63a5\u8fd4\u56de\u7a7a");
            // The disabled path calls onSuccess synchronously, before requestCaptcha returns, and
            // creates no WebView.
            callback.onSuccess("");

            return;
        }

        // The WebView is never added to a layout here; finish is what destroys it.
        WebView webView = new WebView(context);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // The base address can be overridden with the wellevex.captcha.url system property. The
        // fixed path is appended to it, and the result is also the URL that error events are
        // matched against.
        final String url = System.getProperty("wellevex.captcha.url", "https://captcha-host.example") + "/account_v2/public/recaptcha";
        webView.setWebViewClient(new CaptchaWebClient(url, callback));
        webView.loadUrl(url);
    }

    /**
     * Ends the request through the callback on the first interception, page error or timeout.
     * finished makes every later event report nothing, and the WebView is destroyed once it is set.
     */
    private static class CaptchaWebClient extends WebViewClient {

        /**
         * Only errors for exactly this URL end the request; failures of images, scripts or other
         * sub-requests are ignored.
         */
        private String url;
        private CaptchaCallback callback;
        /**
         * Read and written only from WebView callbacks and the main-looper handler, so no locking
         * is used.
         */
        private boolean finished;

        CaptchaWebClient(String url, CaptchaCallback callback) {
            this.url = url;
            this.callback = callback;
        }

        @Override
        public void onPageStarted(final WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            LogUtils.e("\u5f00\u59cb\u83b7\u53d6\u9a8c\u8bc1\u7801");
            // Fires 5 s (5 * 1000 ms) after each page start. If no success, error or earlier
            // timeout has set finished by then, it reports "Time out". Every started page,
            // including redirects, posts its own check.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (finish(view)) {
                        LogUtils.e("\u83b7\u53d6\u9a8c\u8bc1\u7801\u8d85\u65f6");
                        callback.onFailure("Time out");
                    }
                }
            }, 5 * 1000);
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Runs only on API 23 and above, where this request-based overload exists.
            if (Build.VERSION.SDK_INT < 23) {
                return;
            }
            LogUtils.d("onReceivedError: " + error);
            if (url.equals(request.getUrl().toString()) && finish(view)) {
                callback.onFailure("Get captcha code fail");
            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // Any HTTP error status for the page URL itself, such as a 404, fails the request.
            if (Build.VERSION.SDK_INT < 21) {
                return;
            }
            LogUtils.d(request.getUrl() + "#onReceivedHttpError: " + errorResponse.getStatusCode());
            if (url.equals(request.getUrl().toString()) && finish(view)) {
                callback.onFailure("Get captcha code fail");
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The older error callback, matched by comparing failingUrl with the page URL.
            if (url.equals(failingUrl) && finish(view)) {
                callback.onFailure("Get captcha code fail");
            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Below API 21, this overload does nothing and defers to the default handling.
            if (Build.VERSION.SDK_INT >= 21) {
                Uri uri = request.getUrl();
                LogUtils.e("api > 21 shouldOverrideUrlLoading =" + uri);

                // A navigation to the custom scheme carries the token in its captcha-token query
                // parameter, so for ...?captcha-token=abc the callback gets abc; if the parameter
                // is missing, the token is null.
                if ("omnisdk".equals(uri.getScheme())) {
                    String token = uri.getQueryParameter("captcha-token");
                    LogUtils.d("api > 21, shouldOverrideUrlLoading token = " + token);
                    if (finish(view)) {
                        callback.onSuccess(token);
                    }
                    // Returning true keeps the WebView from trying to load the custom-scheme URL,
                    // and it is returned even when the request had already finished.
                    return true;
                }
            }

            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtils.e("url = " + url);
            Uri uri = Uri.parse(url);

            // The same interception for the string-based callback used by older WebView versions.
            if ("omnisdk".equals(uri.getScheme())) {
                String token = uri.getQueryParameter("captcha-token");
                LogUtils.d("shouldOverrideUrlLoading =>" + token);
                if (finish(view)) {
                    callback.onSuccess(token);
                }
                return true;
            }

            return super.shouldOverrideUrlLoading(view, url);
        }

        /**
         * Sets finished and destroys the WebView after the current callback has returned. Returns
         * false if the request had already finished, so its result is reported only once.
         */
        private boolean finish(final WebView view) {
            if (finished) {
                return false;
            }
            finished = true;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    view.destroy();
                }
            });
            return true;
        }
    }

    public interface CaptchaCallback {
        void onSuccess(String token);

        void onFailure(String message);
    }
}
