/*
 * Handles the reply to the app id check. The result code starts as the HTTP status and is replaced
 * by the JSON code only for a 200 reply with no exception; for example, HTTP 500 reports
 * onFailed(500, body) and a 200 reply without a code field reports -1. On success it saves the app
 * id and channel, gives both uploaders the context, sets enabled, starts the three workers and
 * clears expired preloaded ads before telling the listener.
 */
package com.netease.leihuo.tracker.ad2;

import android.content.Context;

import com.netease.leihuo.tracker.InitializeListener;
import com.netease.leihuo.tracker.ad.AdPreloader;
import com.netease.leihuo.tracker.database.TrackerSettings;
import com.netease.leihuo.tracker.net.HttpRequest;
import com.netease.leihuo.tracker.net.HttpResponse;

import org.json.JSONObject;

/**
 * Result of the app id check: a reply with HTTP 200 and JSON code 200 stores the app id and
 * channel, turns the tracker on and starts its workers; anything else leaves it off.
 */
public final class InitCallback implements HttpRequest.Callback {
    private final AdTracker tracker;
    private final InitializeListener listener;
    private final Context context;
    private final String appId;
    private final String channel;

    public InitCallback(AdTracker tracker, InitializeListener listener, Context context, String serverId,
                        String appId, String channel) {
        this.tracker = tracker;
        this.listener = listener;
        // The application context is kept, not the caller's, since it is handed to long-lived
        // upload workers.
        this.context = context.getApplicationContext();
        this.appId = appId;
        this.channel = channel;
    }

    @Override
    public void onComplete(String requestId, HttpResponse response) {
        int code = response.statusCode;
        // A transport failure reports the exception message; otherwise the raw body is the
        // fallback message.
        String msg = response.exception != null ? response.exception.getMessage() : response.content;
        if (response.exception == null && response.statusCode == 200) {
            try {
                JSONObject json = new JSONObject(response.content);
                code = json.optInt("code", -1);
                msg = json.optString("msg", msg);
            } catch (Exception e) {
                // A body that is not valid JSON ends as code -1 with the parser's message.
                code = -1;
                msg = e.getMessage();
            }
        }
        if (code != 200) {
            if (listener != null) {
                listener.onFailed(code, msg);
            }
            return;
        }
        // Settings and contexts are set before enabled and the workers start, so nothing runs
        // without them.
        TrackerSettings.setAppId(appId);
        TrackerSettings.setAppChannel(channel);
        tracker.uploader.context = context;
        tracker.instantUploader.context = context;
        tracker.enabled = true;
        tracker.reporter.startWorker();
        tracker.uploader.startWorker();
        tracker.instantUploader.startWorker();
        AdPreloader.removeExpiredAds(context);
        if (listener != null) {
            listener.onSuccess();
        }
    }
}
