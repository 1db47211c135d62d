/*
 * Builds a GET with no parameters to the geo-IP endpoint under ServerUrls' base URL. It also
 * offers GeoIpCallback, which reads "ip" and "country" from the response's "data" object and
 * passes them to onLocated.
 */
package com.netease.leihuo.tracker.request;

import com.netease.leihuo.tracker.ad.ServerUrls;
import com.netease.leihuo.tracker.net.HttpMethod;
import com.netease.leihuo.tracker.net.HttpRequest;
import com.netease.leihuo.tracker.net.HttpResponse;

import org.json.JSONObject;

public final class GeoIpRequest extends HttpRequest {

    private static final String WHO_PATH = "/common-service/geoip/who";

    public GeoIpRequest(Callback callback) {
        super(buildUrl(), callback);
        this.method = HttpMethod.GET;
    }

    private static String buildUrl() {
        return ServerUrls.getBaseUrl() + WHO_PATH;
    }

    public static abstract class GeoIpCallback implements HttpRequest.Callback {

        @Override
        public void onComplete(String requestId, HttpResponse response) {
            // A missing response, a non-200 status or a transport exception ends here silently, so
            // onLocated is never called in those cases.
            if (response == null || response.statusCode != 200 || response.exception != null) {
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(response.content);
                // If "data" is absent, data is null and the next line throws, which the catch
                // prints; missing keys instead give empty strings.
                JSONObject data = jsonObject.optJSONObject("data");
                String ip = data.optString("ip");
                String country = data.optString("country");
                onLocated(ip, country);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public abstract void onLocated(String ip, String country);
    }
}
