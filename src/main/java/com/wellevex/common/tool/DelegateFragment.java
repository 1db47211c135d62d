/*
 * A headless android.app.Fragment that passes the host's activity results and permission results
 * on to whichever listener was last set for each kind. Each callback first runs the framework's
 * own handling, then logs, then hands the unchanged arguments to its listener. With no listener
 * set, the result is only logged and then dropped.
 */
package com.wellevex.common.tool;

import android.app.Fragment;
import android.content.Intent;

import com.wellevex.common.utils.LogUtils;

public class DelegateFragment extends Fragment {

    public static final String TAG = "DelegateFragment";

    /**
     * Each slot holds a single listener, so setting a new one replaces the old and null stops
     * forwarding.
     */
    private OnActivityResultListener onActivityResultListener;
    private OnRequestPermissionsResultListener onRequestPermissionsResultListener;

    public void setOnActivityResultListener(OnActivityResultListener onActivityResultListener) {
        this.onActivityResultListener = onActivityResultListener;
    }

    public void setOnRequestPermissionsResultListener(OnRequestPermissionsResultListener onRequestPermissionsResultListener) {
        this.onRequestPermissionsResultListener = onRequestPermissionsResultListener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.d(TAG + "#onActivityResult");
        // A fragment that the system recreates along with its activity starts with both listeners
        // null, so it only logs results until a listener is set again.
        if (onActivityResultListener != null) {
            onActivityResultListener.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LogUtils.d(TAG + "#onRequestPermissionsResult");
        if (onRequestPermissionsResultListener != null) {
            onRequestPermissionsResultListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public interface OnActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    public interface OnRequestPermissionsResultListener {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
