/*
 * Uploads stored type 0 events to the collector's normal endpoint at most once per configured
 * upload interval and deletes them locally when the server accepts them. doWork polls every 200 ms
 * until the interval since lastUploadTime has passed, then records the time and sends one batch.
 * The response callback only decides whether that batch is deleted.
 */
package com.netease.leihuo.tracker.worker;

import com.netease.leihuo.tracker.ad.ServerUrls;
import android.content.Context;

import com.netease.leihuo.tracker.ad.EventParamBuilder;
import com.netease.leihuo.tracker.database.EventDao;
import com.netease.leihuo.tracker.database.TrackerSettings;
import com.netease.leihuo.tracker.meta.Event;
import com.netease.leihuo.tracker.net.HttpRequest;
import com.netease.leihuo.tracker.net.HttpResponse;
import com.netease.leihuo.tracker.request.UploadEventRequest;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;

public final class UploadWorker extends Worker {
    private static final String TAG = "UploadWorker";
    private static final String UPLOAD_URL = "/api/v1/collection/event/normal";
    private static final int HTTP_OK = 200;
    public Context context;
    /**
     * Starts at 0, so the first doWork uploads at once.
     */
    public long lastUploadTime;

    public UploadWorker() {
    }

    private void setContext(Context context) {
        this.context = context;
    }

    private void uploadEvents(final List<Event> events) {
        if (events.isEmpty()) {
            return;
        }
        StringBuilder sb = new StringBuilder("upload events,");
        sb.append(events);
        Map<String, Object> buildParams = EventParamBuilder.buildParams(context, events);
        new UploadEventRequest(getUploadUrl(), buildParams, new HttpRequest.Callback() { 
            @Override public final void onComplete(String requestId, HttpResponse response) {
                StringBuilder sb2 = new StringBuilder("upload result,");
                sb2.append(response);
                // Events are deleted only on HTTP 200 with a JSON body whose code is 200. On any
                // other result they stay stored and are sent again after the next interval, and
                // the schedule does not change.
                if (response.statusCode == HTTP_OK && response.exception == null) {
                    try {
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
                }
            }

        }).send();
    }

    public static String getUploadUrl() {
        return ServerUrls.getCollectorUrl() + UPLOAD_URL;
    }

    /**
     * Makes the next doWork upload immediately instead of waiting out the interval.
     */
    private void resetLastUploadTime() {
        lastUploadTime = 0L;
    }

    public void startWorker() {
        startThread("upload-worker");
    }

    private void stopWorker() {
        stopThread();
    }

    @Override
    protected final void doWork() throws InterruptedException {
        long currentTimeMillis = System.currentTimeMillis();
        // Wait until the configured upload interval has elapsed
        if (currentTimeMillis - lastUploadTime < TrackerSettings.getUploadInterval()) {
            Thread.sleep(200L);
            return;
        }
        // The time is stamped before sending, so a failed or empty upload still waits a full
        // interval. For example, with an interval of 60000, a pass at t uploads and each pass up
        // to t+59999 only sleeps 200 ms.
        lastUploadTime = currentTimeMillis;
        uploadEvents(EventDao.queryByType(0));
    }
}
