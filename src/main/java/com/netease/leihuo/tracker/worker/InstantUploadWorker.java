/*
 * Repeatedly uploads stored events of type 1 to the collector's charge endpoint and deletes them
 * locally once the server accepts them. doWork queries the events, hands the batch to an HTTP
 * request, then sleeps for uploadIntervalMs. The request callback sets that pause to 100 ms or
 * 3000 ms depending on the outcome.
 */
package com.netease.leihuo.tracker.worker;

import com.netease.leihuo.tracker.ad.ServerUrls;
import android.content.Context;

import com.netease.leihuo.tracker.ad.EventParamBuilder;
import com.netease.leihuo.tracker.database.EventDao;
import com.netease.leihuo.tracker.meta.Event;
import com.netease.leihuo.tracker.net.HttpRequest;
import com.netease.leihuo.tracker.net.HttpResponse;
import com.netease.leihuo.tracker.request.UploadEventRequest;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;

public final class InstantUploadWorker extends Worker {
    private static final String TAG = "InstantUploadWorker";
    private static final String UPLOAD_URL = "/api/v1/collection/event/charge";
    private static final int HTTP_OK = 200;
    private static final int IDLE_INTERVAL_MS = 100;
    private static final int ERROR_INTERVAL_MS = 3000;
    public Context context;
    /**
     * This is volatile because the request callback writes it and the worker thread reads it in
     * doWork.
     */
    volatile long uploadIntervalMs;

    public InstantUploadWorker() {
        this.uploadIntervalMs = IDLE_INTERVAL_MS;
    }

    private void setContext(Context context) {
        this.context = context;
    }

    private void uploadEvents(final List<Event> events) {
        if (events.isEmpty()) {
            return;
        }
        StringBuilder sb = new StringBuilder("upload instant events,");
        sb.append(events);
        Map<String, Object> buildParams = EventParamBuilder.buildParams(context, events);
        new UploadEventRequest(getUploadUrl(), buildParams, new HttpRequest.Callback() { 
            @Override public final void onComplete(String requestId, HttpResponse response) {
                StringBuilder sb2 = new StringBuilder("upload instant result,");
                sb2.append(response);
                // Any HTTP 200 without an exception resets the pause to 100 ms, even when the
                // body's code is not 200 or parsing fails. Only transport errors or other statuses
                // back off to 3000 ms.
                if (response.statusCode == HTTP_OK && response.exception == null) {
                    try {
                        // The batch is deleted only when the body is JSON with an integer code of
                        // 200. Otherwise, or if parsing throws, the events stay stored and are
                        // queried again on a later pass.
                        if (new JSONObject(response.content).getInt("code") == HTTP_OK) {
                            EventDao.deleteEvents(events);
                        } else {
                            StringBuilder sb3 = new StringBuilder("upload failed,");
                            sb3.append(response.content);
                        }
                    } catch (Exception e) {
                        StringBuilder sb4 = new StringBuilder("upload failed,");
                        sb4.append(e.getMessage());
                    }
                    uploadIntervalMs = IDLE_INTERVAL_MS;
                    return;
                }
                // Back off after a transport or HTTP error
                uploadIntervalMs = ERROR_INTERVAL_MS;
            }

        }).send();
    }

    private static String getUploadUrl() {
        return ServerUrls.getCollectorUrl() + UPLOAD_URL;
    }

    public void startWorker() {
        startThread("instant-upload-worker");
    }

    private void stopWorker() {
        stopThread();
    }

    @Override
    protected final void doWork() throws InterruptedException {
        // An empty query skips the request, so the loop just sleeps the current interval and polls
        // again.
        uploadEvents(EventDao.queryByType(1));
        Thread.sleep(uploadIntervalMs);
    }
}
