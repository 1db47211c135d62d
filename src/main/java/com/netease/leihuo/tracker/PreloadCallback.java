package com.netease.leihuo.tracker;

/**
 * Result of {@link AdTracker#preload}: 0 cached, 1 failed (or not a video, or already cached),
 * 2 already loading.
 */
public interface PreloadCallback {
    void callback(int code);
}
