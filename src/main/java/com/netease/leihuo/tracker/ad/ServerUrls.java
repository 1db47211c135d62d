package com.netease.leihuo.tracker.ad;

import com.netease.leihuo.tracker.database.TrackerSettings;

public final class ServerUrls {
    /**
     * Returns the host with no trailing slash.
     */
    public static String getBaseUrl() {
        return TrackerSettings.getDomain();
    }

    /**
     * The collector's host, the twin of getBaseUrl, with no trailing slash.
     */
    public static String getCollectorUrl() {
        return TrackerSettings.getCollectorDomain();
    }
}
