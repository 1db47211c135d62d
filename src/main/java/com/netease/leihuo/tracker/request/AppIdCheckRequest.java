/*
 * Builds a GET request that sends the given id as the "app_id" parameter to the app-id check
 * endpoint under ServerUrls' base URL; the response goes to the caller's Callback.
 */
package com.netease.leihuo.tracker.request;

import com.netease.leihuo.tracker.ad.ServerUrls;
import com.netease.leihuo.tracker.net.HttpMethod;
import com.netease.leihuo.tracker.net.HttpRequest;

import java.util.HashMap;

public final class AppIdCheckRequest extends HttpRequest {

    private static final String APP_ID_CHECK_PATH = "/api/v1/validate/appid/check";

    public AppIdCheckRequest(String appId, Callback callback) {
        super(buildUrl(), callback);
        this.method = HttpMethod.GET;
        this.params = new HashMap<>();
        this.params.put("app_id", appId);
    }

    private static String buildUrl() {
        return ServerUrls.getBaseUrl() + APP_ID_CHECK_PATH;
    }
}
