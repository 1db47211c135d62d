package com.netease.leihuo.tracker;

/**
 * Events of a full-screen ad shown by {@link AdTracker#showFullAdView}.
 */
public interface TrackerCallback {
    void loadFailed(String msg);

    void onClosed();

    void onAdClicked();

    void onCompleted();

    void onRequestSuccess();

    void onShowSuccess();
}
