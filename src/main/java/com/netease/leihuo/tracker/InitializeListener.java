package com.netease.leihuo.tracker;

/**
 * Result of the app id check started by {@link AdTracker#init}.
 */
public interface InitializeListener {
    void onSuccess();

    void onFailed(int code, String msg);
}
