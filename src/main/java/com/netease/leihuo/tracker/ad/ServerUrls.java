package com.netease.leihuo.tracker.ad;

public final class ServerUrls {
    /**
     * Returns the host with no trailing slash.
     */
    private static String getBaseUrl() {
        return "https://api.tracker.example";
    }
}
