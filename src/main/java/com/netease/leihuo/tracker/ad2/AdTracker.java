/*
 * Collects tracking events for payments, ad receipts, anomalies and ad impressions into the
 * reporter queue, and hands an ad and its callback to the ad screen. Each report method returns at
 * once while enabled is false, so events raised before a successful init are dropped, not held for
 * later. Each call builds a fresh HashMap; putParam leaves out nulls, while reportImpress puts
 * every value in directly. The single INSTANCE holds the state, and its workers are created here
 * but started by InitCallback.
 */
package com.netease.leihuo.tracker.ad2;

import android.app.Activity;

import com.netease.leihuo.tracker.TrackerCallback;
import com.netease.leihuo.tracker.view.Ad;
import com.netease.leihuo.tracker.view.AdActivity;
import com.netease.leihuo.tracker.worker.InstantUploadWorker;
import com.netease.leihuo.tracker.worker.PersistentWorker;
import com.netease.leihuo.tracker.worker.UploadWorker;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The tracker's state behind the static facade: the enabled flag set by {@link InitCallback}, the
 * event queue (one PersistentWorker for both reporters) and the two upload workers.
 */
public final class AdTracker {
    private static final AdTracker INSTANCE = new AdTracker();

    /**
     * A public, non-final static field, so any code can replace the pool; a cached pool makes new
     * threads as needed and reuses idle ones.
     */
    public static ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    /**
     * Written by InitCallback on whatever thread delivers the reply and read by the report
     * methods; volatile makes that write visible to them.
     */
    public volatile boolean enabled;
    public PersistentWorker reporter = new PersistentWorker();
    /**
     * The same object as reporter, so impressions and the other events share one queue unless one
     * of these fields is reassigned.
     */
    public PersistentWorker eventReporter = reporter;
    public UploadWorker uploader = new UploadWorker();
    public InstantUploadWorker instantUploader = new InstantUploadWorker();

    public static AdTracker getInstance() {
        return INSTANCE;
    }

    /**
     * Null values are left out.
     */
    public static void putParam(Map<String, Object> params, String key, Object value) {
        if (value != null) {
            params.put(key, value);
        }
    }

    public static void showAd(Activity activity, String placement, Ad ad, TrackerCallback callback) {
        // Stored before the screen starts, so AdActivity can pick it up; a second showAd
        // overwrites the first caller's callback.
        CallbackHolder.callback = callback;
        AdActivity.start(activity, placement, ad);
    }

    public void reportPayment(String orderId, String productId, String userId, String serverId, double amount,
                              String currency, int payType) {
        if (!enabled) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        putParam(params, "order_id", orderId);
        putParam(params, "product_id", productId);
        putParam(params, "user_id", userId);
        putParam(params, "server", serverId);
        // amount and payType are boxed to Double and Integer, so they are never null and are
        // always included.
        putParam(params, "amount", amount);
        putParam(params, "currency", currency);
        putParam(params, "pay_type", payType);
        reporter.enqueue("4", "Pay", params);
    }

    public void reportAdReceive(String requestId, String placementId, Ad ad) {
        // A null ad is skipped silently, so a failed lookup produces no ad_receive event.
        if (!enabled || ad == null) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        putParam(params, "request_id", requestId);
        putParam(params, "placement_id", placementId);
        putParam(params, "ad_id", ad.getAdId());
        putParam(params, "ad_creative_id", ad.getAdCreativeId());
        putParam(params, "ad_app_id", ad.getAdAppId());
        reporter.enqueue("13", "ad_receive", params);
    }

    public void reportAnomaly(String type, String msg) {
        if (!enabled) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        putParam(params, "type", type);
        putParam(params, "msg", msg);
        reporter.enqueue("15", "anomaly", params);
    }

    /**
     * Sent as a charge event (type 1) with the same ad details as a click.
     */
    public void reportImpress(String placementId, Ad ad) {
        if (!enabled || ad == null) {
            return;
        }
        Map<String, Object> map = new HashMap<>();
        // Unlike putParam, map.put keeps null values, so missing ad fields appear as null entries.
        map.put("ad_id", ad.getAdId());
        map.put("ad_series_id", ad.getAdSeriesId());
        map.put("ad_charge_mode", ad.getAdChargeMode());
        map.put("ad_bid", ad.getAdBid());
        map.put("ad_app_id", ad.getAdAppId());
        // getAdType supplies both placement_type and material_type.
        map.put("placement_type", ad.getAdType());
        map.put("ad_creative_id", ad.getAdCreativeId());
        map.put("material_txt", ad.getMaterialTxt());
        map.put("material_type", ad.getAdType());
        map.put("material_url", ad.getMaterialUrl());
        map.put("landing_page_url", ad.getLandingPageUrl());
        map.put("placement_id", placementId);
        map.put("media_source", "example_studio");
        map.put("video_end_image_url", ad.getVideoEndImageUrl());
        map.put("ad_strategy_version", ad.getAdStrategyVersion());
        map.put("dtls", ad.getDtls());
        eventReporter.enqueue("8", "ad_impression", map, 1);
    }
}
