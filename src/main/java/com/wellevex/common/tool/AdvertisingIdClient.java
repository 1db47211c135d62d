/*
 * Fetches the Google advertising id on a new thread for each call and posts the outcome to the
 * main thread. An empty id, the opted-out id or an exception becomes onFailed with a message, and
 * only a usable id reaches onSuccess.
 */
package com.wellevex.common.tool;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.wellevex.common.utils.LogUtils;

/**
 * Reads the Google advertising id off the main thread and answers on the main thread.
 */
public class AdvertisingIdClient {
    private static final String OPTED_OUT_ID = "00000000-0000-0000-0000-000000000000";

    public interface Callback {
        void onSuccess(String adId);

        void onFailed(String message);
    }

    public static void getGoogleAdId(Context context, final Callback callback) {
        // The application context is used so the worker thread does not hold an activity.
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String adId = null;
                String error;
                try {
                    adId = com.google.android.gms.ads.identifier.AdvertisingIdClient
                            .getAdvertisingIdInfo(appContext).getId();
                    // A user who opted out gets the all-zero id, which names no one.
                    error = TextUtils.isEmpty(adId) || OPTED_OUT_ID.equals(adId) ? "No advertising id" : null;
                } catch (Exception e) {
                    LogUtils.e("getAdvertisingIdInfo", e);
                    // String.valueOf turns a null message into "null", keeping message non-null so
                    // the failure branch is taken.
                    error = String.valueOf(e.getMessage());
                }
                final String result = adId;
                final String message = error;
                // The callback always runs on the main looper, whichever branch is taken.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // A non-null message alone decides failure, so onFailed never receives the
                        // id.
                        if (message == null) {
                            callback.onSuccess(result);
                        } else {
                            callback.onFailed(message);
                        }
                    }
                });
            }
        }).start();
    }
}
