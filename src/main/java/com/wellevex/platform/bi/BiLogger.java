/*
 * Lazily created singleton that writes each analytics event to the debug log and forwards it to a
 * single registered listener. Events sent before setListener runs are only logged.
 */
package com.wellevex.platform.bi;

import com.wellevex.common.utils.LogUtils;

import java.util.Map;

public class BiLogger {
    private static BiLogger instance;
    private WellevexBILogEventListener listener;

    public static BiLogger getInstance() {
        // The null check is repeated inside the lock, so two threads racing on first use still
        // create only one instance.
        if (instance == null) {
            synchronized (BiLogger.class) {
                if (instance == null) {
                    instance = new BiLogger();
                }
            }
        }
        return instance;
    }

    private BiLogger() {
    }

    public void setListener(WellevexBILogEventListener listener) {
        // This replaces any earlier listener; null stops forwarding and leaves only the logging.
        this.listener = listener;
    }

    public void logEvent(String eventName) {
        logEvent(eventName, null);
    }

    public void logEvent(String eventName, Map<String, Object> data) {
        LogUtils.d("Acme log " + eventName + ", data = " + (data != null ? data.toString() : null));
        if (listener != null) {
            listener.onLogEvent(eventName, data);
        }
    }
}
