/*
 * Runs an HttpRequest's send on an AsyncTask background thread after choosing where its callback
 * will be delivered.
 */
package com.netease.leihuo.tracker.net;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public final class RequestTask extends AsyncTask<Void, Void, Void> {
    private HttpRequest request;

    RequestTask(HttpRequest httpRequest) {
        this.request = httpRequest;
    }

    private Void runRequest() {
        this.request.send();
        return null;
    }

    @Override
    protected final Void doInBackground(Void... params) {
        return runRequest();
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        // onPreExecute runs on the thread that called execute: a HandlerThread gets a Handler on
        // its own looper, and any other thread falls back to the main looper.
        if (Thread.currentThread() instanceof HandlerThread) {
            request.handler = new Handler();
        } else {
            request.handler = new Handler(Looper.getMainLooper());
        }
    }
}
