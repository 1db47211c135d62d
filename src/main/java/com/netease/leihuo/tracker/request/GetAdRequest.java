/*
 * Builds the encrypted POST that asks the server for an ad for one placement. When AdTracker is
 * enabled, it also queues an "ad_request" event carrying the same request_id, app id and placement
 * id.
 */
package com.netease.leihuo.tracker.request;

import com.netease.leihuo.tracker.ad.ServerUrls;
import com.netease.leihuo.tracker.ad2.AdTracker;
import com.netease.leihuo.tracker.database.TrackerSettings;
import com.netease.leihuo.tracker.json.JsonUtil;
import com.netease.leihuo.tracker.meta.DeviceInfo;
import com.netease.leihuo.tracker.net.ContentType;
import com.netease.leihuo.tracker.net.HttpMethod;
import com.netease.leihuo.tracker.net.HttpRequest;
import com.netease.leihuo.tracker.util.EncryptUtil;

import java.util.HashMap;
import java.util.Map;

public final class GetAdRequest extends HttpRequest {

    private static final String REQUEST_TAG = "GetAdRequest";

    private static final String DETAIL_PATH = "/api/v1/advertisement/distribute/detail";

    public GetAdRequest(String placementId, DeviceInfo deviceInfo, Callback callback) {
        super(buildUrl(), callback);
        this.method = HttpMethod.POST;
        this.contentType = ContentType.TEXT_PLAIN;
        this.params = new HashMap<>();
        this.params.put("app_id", TrackerSettings.getValue("key_app_id"));
        this.params.put("placement_id", placementId);
        this.params.put("device_info", deviceInfo);
        // requestId is the inherited field, read here after the superclass constructor has run.
        this.params.put("request_id", requestId);
        AdTracker tracker = AdTracker.getInstance();
        if (tracker.enabled) {
            Map<String, Object> event = new HashMap<>();
            event.put("request_id", requestId);
            event.put("app_id", TrackerSettings.getValue("key_app_id"));
            event.put("placement_id", placementId);
            tracker.reporter.enqueue("12", "ad_request", event, 0);
        }
        // The body is a one-time snapshot: the params map is serialized to JSON and encrypted now,
        // so every entry must be in place before this line.
        this.body = EncryptUtil.aesEncrypt(JsonUtil.toJson(this.params));
    }

    private static String buildUrl() {
        return ServerUrls.getBaseUrl() + DETAIL_PATH;
    }
}
