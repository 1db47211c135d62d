/*
 * Requests runtime permissions for an Activity and routes each result back to the callback
 * registered under its request code. Each request runs on the UI thread. Below API 23 it answers
 * at once from the current grant state. From API 23 up it stores the callback, finds or attaches a
 * headless DelegateFragment tagged PermissionDelegateFragment, and asks through that fragment. The
 * fragment's result listener looks the callback up by request code, removes it and calls it, so
 * the shared map links the request path to the result path.
 */
package com.wellevex.common.tool;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;

import com.wellevex.common.utils.LogUtils;

public class RequestPermissionManager {
    /**
     * Created lazily on the first getInstance call, where the second null check inside the lock
     * stops two threads that both saw null from each making an instance.
     */
    private static RequestPermissionManager sInstance;
    /**
     * Keyed by requestCode. A second request with the same code replaces the stored callback, so
     * only the latest one receives the result. A callback is removed once its result is delivered.
     */
    private SparseArray<OnRequestPermissionCallback> mCallbackMap = new SparseArray<>();

    private RequestPermissionManager() {

    }

    public static RequestPermissionManager getInstance() {
        if (sInstance == null) {
            synchronized (RequestPermissionManager.class) {
                if (sInstance == null) {
                    sInstance = new RequestPermissionManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Any result other than PERMISSION_GRANTED, including a denied permission, gives false.
     */
    public boolean checkPermissionGrant(Context context, String permission) {
        return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermissions(final Activity activity, final int requestCode, final String[] permissions, final OnRequestPermissionCallback callback) {
        // A null or empty array throws before anything is posted to the UI thread, so the callback
        // is never called in that case.
        if (permissions == null || permissions.length == 0) {
            throw new IllegalStateException("Permissions is null");
        }
        // runOnUiThread runs the body at once when already on the UI thread and otherwise posts
        // it, so the callback may fire before or after this method returns.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                /**
                 * 判断当前版本是否低于Android 6.x(低于Android 6.x就不需要动态申请权限)
                 */
                if (Build.VERSION.SDK_INT < 23) {
                    // One entry per permission, in the same order, taken from the current grant
                    // state and delivered synchronously without using the map or the fragment.
                    int[] grantResults = new int[permissions.length];
                    for (int i = 0; i < permissions.length; i++) {
                        grantResults[i] = ActivityCompat.checkSelfPermission(activity, permissions[i]);
                    }
                    callback.onRequestPermissionsResult(requestCode, permissions, grantResults);
                } else {
                    // Stored before the request is made so that the result listener can find it.
                    mCallbackMap.put(requestCode, callback);
                    DelegateFragment delegateFragment = getDelegateFragmentFromActivity(activity);
                    delegateFragment.requestPermissions(permissions, requestCode);
                }
            }
        });
    }

    private DelegateFragment getDelegateFragmentFromActivity(Activity activity) {
        // Reusing the tagged fragment keeps one delegate per activity across repeated requests.
        DelegateFragment delegateFragment = (DelegateFragment) activity.getFragmentManager().findFragmentByTag("PermissionDelegateFragment");
        LogUtils.d("PermissionDelegateFragment = " + delegateFragment);
        /**
         * 当能够从当前Activity查询到PermissionDelegateFragment时，复用该DelegateFragment对象
         * 否则，新建一个DelegateFragment对象添加到当前Activity，并结束后面所有的FM事务处理。
         * 两种情况都设置相应的监听回调（Activity重建时系统恢复的Fragment没有监听），最后返回该DelegateFragment对象。
         */
        if (delegateFragment == null) {
            delegateFragment = new DelegateFragment();
            // commitAllowingStateLoss lets the add proceed even after the activity has saved its
            // state. executePendingTransactions attaches the fragment immediately, so the
            // following requestPermissions call runs on an attached fragment.
            activity.getFragmentManager().beginTransaction().add(delegateFragment, "PermissionDelegateFragment").commitAllowingStateLoss();
            activity.getFragmentManager().executePendingTransactions();
        }
        delegateFragment.setOnRequestPermissionsResultListener(new DelegateFragment.OnRequestPermissionsResultListener() {
            @Override
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                OnRequestPermissionCallback callback = mCallbackMap.get(requestCode);
                LogUtils.d("CallbackMap Size = " + mCallbackMap.size());
                LogUtils.d("callback = " + callback);
                if (callback != null) {
                    // Removing the callback before calling it makes each callback fire at most
                    // once, and unknown or already-served codes are ignored. Example: two requests
                    // with code 1 keep only the second callback, which receives the first result
                    // to arrive for that code.
                    mCallbackMap.remove(requestCode);
                    callback.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
        });
        return delegateFragment;
    }

    public interface OnRequestPermissionCallback {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
