/*
 * Builds the device description and request parameters sent with tracker calls. The device builder
 * is chosen from two settings read at call time. GDPR selects a Lite builder over a Full one, and
 * a non-adult user selects the Cookie variant of either.
 */
package com.netease.leihuo.tracker.ad;

import android.content.Context;

import com.netease.leihuo.tracker.database.TrackerSettings;
import com.netease.leihuo.tracker.device.DeviceBuilderFull;
import com.netease.leihuo.tracker.device.DeviceBuilderFullCookie;
import com.netease.leihuo.tracker.device.DeviceBuilderLite;
import com.netease.leihuo.tracker.device.DeviceBuilderLiteCookie;
import com.netease.leihuo.tracker.meta.DeviceInfo;
import com.netease.leihuo.tracker.meta.Event;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class EventParamBuilder {
    private static final String TAG = "EventParamBuilder";

    
    /**
     * Uses the context as given; loadAd passes the application context.
     */
    public static DeviceInfo getDeviceInfo(Context context) {
        return createDeviceInfo(context, TrackerSettings.isAdult(), TrackerSettings.isGdpr());
    }

    private static DeviceInfo createDeviceInfo(Context context, boolean isAdult, boolean isGDPR) {
        DeviceInfo deviceInfo;
        if (isGDPR) {
            if (isAdult) {
                deviceInfo = new DeviceBuilderLite(context).getDeviceInfo();
            } else {
                deviceInfo = new DeviceBuilderLiteCookie(context).getDeviceInfo();
            }
        } else {
            if (isAdult) {
                deviceInfo = new DeviceBuilderFull(context).getDeviceInfo();
            } else {
                deviceInfo = new DeviceBuilderFullCookie(context).getDeviceInfo();
            }
        }
        return deviceInfo;
    }

    
    /**
     * app_id and channel_id are always present. A null eventList returns only those two keys, and
     * a null context leaves out device_info but still includes events. Example: a context with
     * three events gives four keys, where events holds the list of three.
     */
    public static Map<String, Object> buildParams(Context context, List<Event> eventList) {
        Map<String, Object> params = new HashMap();

        params.put("app_id", TrackerSettings.getValue("key_app_id"));
        params.put("channel_id", TrackerSettings.getValue("key_app_channel"));

        if (eventList == null) {
            return params;
        }
        if (context != null) {
            boolean isAdult = TrackerSettings.isAdult();
            boolean isGDPR = TrackerSettings.isGdpr();
            new StringBuilder("assemble event params,isAdult:").append(isAdult).append(",isGDPR:").append(isGDPR);
            // Settings are read again here rather than through getDeviceInfo, so the same values
            // feed both the builder choice and the log text.
            params.put("device_info", createDeviceInfo(context.getApplicationContext(), isAdult, isGDPR));
        }
        params.put("events", eventList);
        return params;
    }
}
