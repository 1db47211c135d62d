/*
 * Shows a full-screen dialog with a web view and a bottom bar of back, forward, refresh and close
 * buttons. The URL and the bar's visibility may be set before the dialog is created; onCreate
 * binds the views, configures the web view and loads any stored URL. A WebViewClient keeps the
 * navigation buttons in step with history, forces the bar visible after load errors, and routes
 * URL loads. Bridge-scheme URLs go to JsBridgeUrlHandler, whose calls return here and are
 * forwarded to OnOpenWebListener, while http and https pages load in place. Closing by button or
 * by bridge request goes through dismiss, which notifies the listener.
 */
package com.wellevex.nosdk.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.wellevex.common.utils.LogUtils;
import com.wellevex.nosdk.R;
import com.wellevex.nosdk.callback.OnOpenWebListener;
import com.wellevex.nosdk.ui.BaseDialog;

import java.util.Map;

public class WebDialog extends BaseDialog implements View.OnClickListener, JsBridgeListener {

    private WebView webView;
    private String url;

    private View bottomBar;

    private boolean bottomBarHidden;

    private ImageView backButton;
    private ImageView forwardButton;

    private JsBridgeUrlHandler urlSchemeHandler;
    private OnOpenWebListener webListener;

    public WebDialog(Context context){
        this(context, "");
    }

    /**
     * The URL is only stored here, because no view exists yet; onCreate loads it.
     */
    public WebDialog(Context context, String url) {
        // The handler is created now so it is ready before the web view exists.
        super(context, R.style.NosdkActivityTheme);
        this.url = url;
        urlSchemeHandler = new JsBridgeUrlHandler(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            // requestFeature must run before setContentView, or the window rejects it.
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }

        setContentView(R.layout.dialog_web_container);
        if (window != null) {
            // Set after setContentView so the dialog fills the screen in both directions instead
            // of wrapping its content.
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            window.setAttributes(layoutParams);
        }

        bindViews();
        setupWebView();
        // An empty URL, as from the one-argument constructor, leaves the view blank until loadUrl
        // is called.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    private void bindViews() {
        bottomBar = findViewById(R.id.bottom_bar);
        backButton = findViewById(R.id.iv_back);
        forwardButton = findViewById(R.id.iv_forward);
        backButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        // Kept disabled until the first page finishes loading, when the history decides their
        // state.
        backButton.setEnabled(false);
        forwardButton.setEnabled(false);

        findViewById(R.id.iv_refresh).setOnClickListener(this);
        findViewById(R.id.iv_close).setOnClickListener(this);

        // Applies a hidden state that was requested before onCreate.
        bottomBar.setVisibility(bottomBarHidden ? View.GONE : View.VISIBLE);
    }

    /**
     * Before onCreate only the flag is stored, and bindViews applies it later.
     */
    public void setBottomBarHidden(boolean hidden){
        this.bottomBarHidden = hidden;
        if (bottomBar != null) {
            bottomBar.setVisibility(bottomBarHidden ? View.GONE : View.VISIBLE);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView(){
        webView = findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);

        settings.setAppCacheEnabled(false);

        settings.setLoadsImagesAutomatically(true);
        webView.setWebViewClient(new WebViewClient(){

            // Reset at each page start, so an error on one page does not keep the bar shown for
            // the next.
            private boolean hasError = false;
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // The bar is forced visible so the user can refresh or close, even when it is
                // meant to be hidden.
                bottomBar.setVisibility(View.VISIBLE);
                hasError = true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                bottomBar.setVisibility(View.VISIBLE);
                hasError = true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                hasError = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Example: after moving from a first page to a second one, back turns on and
                // forward stays off.
                backButton.setEnabled(view.canGoBack());
                forwardButton.setEnabled(view.canGoForward());
                //如果没有异常，并且需要隐藏底部按钮，则隐藏
                if (!hasError && bottomBar.getVisibility() == View.VISIBLE && bottomBarHidden) {
                    // Hides the bar again only when hiding was requested and this load had no
                    // error.
                    bottomBar.setVisibility(View.GONE);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LogUtils.d("shouldOverrideUrlLoading, url = " + url);

                Uri uri = Uri.parse(url);
                // Bridge URLs are consumed here and are never loaded.
                if (urlSchemeHandler.handleUrl(view, uri)) { //omnisdk协议，外部处理
                    LogUtils.d("OmniSDK协议，拦截");
                    return true;
                }

                // Only http and https are loaded, in this same view; any other scheme falls
                // through to return true and is ignored.
                if (TextUtils.equals(uri.getScheme(), "http") || TextUtils.equals(uri.getScheme(), "https")) {
                    view.loadUrl(url);
                }

                return true;
            }
        });
    }

    /**
     * Before onCreate this only records the URL, which onCreate then loads.
     */
    public void loadUrl(String url){
        this.url = url;
        if(webView != null){
            webView.loadUrl(this.url);
        }
    }

    public void setWebListener(OnOpenWebListener webListener){
        this.webListener = webListener;
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == R.id.iv_back) {
            webView.goBack();
        } else if (vId == R.id.iv_forward) {
            webView.goForward();
        } else if (vId == R.id.iv_refresh) {
            webView.reload();
        } else if (vId == R.id.iv_close) {
            dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through page history first and closes the dialog only when there is no
        // history left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onJsBridgeCall(Uri action, Map<String, String> params) {
        if (webListener != null) {
            // Bridge calls are passed on only if a listener is set; otherwise they are dropped.
            webListener.onJsBridgeCall(action, params);
        }
    }

    @Override
    public void close() {
        // A page's close request takes the same path as the close button.
        dismiss();
    }

    @Override
    public void dismiss() {
        // The close button and the bridge close both reach this, so onWebClose is sent after the
        // dialog is dismissed.
        super.dismiss();
        if (webListener != null) {
            webListener.onWebClose();
        }
    }
}
