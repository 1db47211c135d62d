package com.wellevex.nosdk.callback;

import android.net.Uri;

import java.util.Map;

/**
 * openWeb 回调: omnisdk-jsbridge links of the page, and the close of the web dialog.
 */
public interface OnOpenWebListener {
    void onJsBridgeCall(Uri uri, Map<String, String> params);

    void onWebClose();
}
