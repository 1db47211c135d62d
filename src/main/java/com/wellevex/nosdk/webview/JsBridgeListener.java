/*
 * Receives bridge calls and close requests from pages shown in the web dialog.
 */
package com.wellevex.nosdk.webview;

import android.net.Uri;

import java.util.Map;

public interface JsBridgeListener {
    void onJsBridgeCall(Uri url, Map<String, String> params);
    void close();
}
