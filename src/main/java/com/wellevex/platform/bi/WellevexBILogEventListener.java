package com.wellevex.platform.bi;

import java.util.Map;

/**
 * Receives the platform's BI events from BiLogger; data may be null.
 */
public interface WellevexBILogEventListener {
    void onLogEvent(String eventName, Map<String, Object> data);
}
