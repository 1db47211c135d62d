/*
 * Handles the reply to a live ad request by turning the response into an Ad, then queuing an
 * ad_receive event and opening the ad screen with the same callback. If parsing throws, the
 * exception message goes to loadFailed and nothing is reported or shown.
 */
package com.netease.leihuo.tracker.ad2;

import android.app.Activity;

import com.netease.leihuo.tracker.TrackerCallback;
import com.netease.leihuo.tracker.ad.AdService;
import com.netease.leihuo.tracker.net.HttpRequest;
import com.netease.leihuo.tracker.net.HttpResponse;
import com.netease.leihuo.tracker.view.Ad;

/**
 * Shows an ad fetched live by showFullAdView(preloaded=false), or reports why it could not.
 */
public final class AdRequestCallback implements HttpRequest.Callback {
    private final AdTracker tracker;
    private final String placement;
    private final Activity activity;
    private final TrackerCallback callback;

    public AdRequestCallback(AdTracker tracker, String placement, Activity activity, TrackerCallback callback) {
        this.tracker = tracker;
        this.placement = placement;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onComplete(String requestId, HttpResponse response) {
        Ad ad;
        try {
            ad = AdService.parseAd(response);
        } catch (Exception e) {
            callback.loadFailed(e.getMessage());
            return;
        }
        // Runs before showAd, so the receive event is queued even when starting the screen later
        // fails.
        tracker.reportAdReceive(requestId, placement, ad);
        AdTracker.showAd(activity, placement, ad, callback);
    }
}
