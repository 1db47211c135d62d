/*
 * Intercepts URLs in the custom bridge scheme, passes their query parameters to the listener and
 * acts on a close flag.
 */
package com.wellevex.nosdk.webview;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import com.wellevex.common.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class JsBridgeUrlHandler {

    private JsBridgeListener listener;
    public JsBridgeUrlHandler(JsBridgeListener l){
        listener = l;
    }

    public boolean handleUrl(WebView view, Uri webResourceRequestUrl){
        LogUtils.d("UrlScheme = " + webResourceRequestUrl.getScheme());
        // Returns true for every URL in this scheme, even one without parameters, so the web view
        // never tries to load it.
        if(TextUtils.equals("omnisdk-jsbridge", webResourceRequestUrl.getScheme())){//相关协议，外部自己实现
            Map<String, String> args = parseQueryParams(webResourceRequestUrl);
            // Example: a bridge URL with query close=1 first delivers onJsBridgeCall with
            // {close=1} and then calls close; with close=0 or no close, only the call is
            // delivered.
            if (TextUtils.equals("1", args.get("close"))) {
                listener.close();
            }
            return true;
        }
        return false;
    }

    private Map<String, String> parseQueryParams(Uri uri) {
        Map<String, String> params = new HashMap<>();
        Set<String> argNames = uri.getQueryParameterNames();
        if (argNames != null && !argNames.isEmpty()) {
            for (String name : argNames) {
                String value = uri.getQueryParameter(name);
                if (value != null) {
                    params.put(name, value);
                }
            }
            listener.onJsBridgeCall(uri, params);
        }
        return params;
    }
}
