/*
 * Pairs an SDK account id with an online duration; the no-arg constructor leaves the id null and
 * the duration 0.
 */
package com.wellevex.nosdk.bean;

/**
 * Online time in seconds of one SDK account.
 */
public class OnlineTimeInfo {
    private String sdkAccountId;
    private int duration;

    public OnlineTimeInfo() {
    }

    public OnlineTimeInfo(String sdkAccountId, int duration) {
        this.sdkAccountId = sdkAccountId;
        this.duration = duration;
    }

    public String getSdkAccountId() {
        return sdkAccountId;
    }

    public int getDuration() {
        return duration;
    }

    @Override
    public String toString() {
        // Only the duration is printed, without the account id; for example, 120 seconds gives
        // "120".
        return String.valueOf(duration);
    }
}
