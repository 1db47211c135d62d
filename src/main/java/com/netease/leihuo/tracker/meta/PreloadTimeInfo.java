/*
 * Records the timing of one preload for one ad and request: a start time and a duration for each
 * of the material, icon and end image. All fields are set through setters, one pair per stage.
 */
package com.netease.leihuo.tracker.meta;

import com.netease.leihuo.tracker.view.Ad;

/**
 * Start times and durations (ms, -1 = failed) of one preload, sent as the cache_time event.
 */
public class PreloadTimeInfo {
    /**
     * Keeps a reference to the Ad, not a copy.
     */
    private Ad ad;
    private String requestId;
    private long materialStartTime;
    /**
     * Being a long, it reads 0 when never set, unlike the -1 that marks a failed stage.
     */
    private long materialConsumeTime;
    /**
     * The icon pair follows the same start-and-duration pattern as the material pair.
     */
    private long iconStartTime;
    private long iconConsumeTime;
    /**
     * The end image pair is timed separately from the material and icon.
     */
    private long endImageStartTime;
    private long endImageConsumeTime;

    public Ad getAd() {
        return ad;
    }

    public void setAd(Ad ad) {
        this.ad = ad;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public long getMaterialStartTime() {
        return materialStartTime;
    }

    public void setMaterialStartTime(long materialStartTime) {
        this.materialStartTime = materialStartTime;
    }

    public long getMaterialConsumeTime() {
        return materialConsumeTime;
    }

    public void setMaterialConsumeTime(long materialConsumeTime) {
        this.materialConsumeTime = materialConsumeTime;
    }

    public long getIconStartTime() {
        return iconStartTime;
    }

    public void setIconStartTime(long iconStartTime) {
        this.iconStartTime = iconStartTime;
    }

    public long getIconConsumeTime() {
        return iconConsumeTime;
    }

    public void setIconConsumeTime(long iconConsumeTime) {
        this.iconConsumeTime = iconConsumeTime;
    }

    public long getEndImageStartTime() {
        return endImageStartTime;
    }

    public void setEndImageStartTime(long endImageStartTime) {
        this.endImageStartTime = endImageStartTime;
    }

    public long getEndImageConsumeTime() {
        return endImageConsumeTime;
    }

    public void setEndImageConsumeTime(long endImageConsumeTime) {
        this.endImageConsumeTime = endImageConsumeTime;
    }
}
