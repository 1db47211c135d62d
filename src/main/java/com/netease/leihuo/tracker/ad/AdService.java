/*
 * Turns an ad-server HTTP response into an Ad, reading fields from the JSON "data" object and
 * using defaults for missing keys. Any failure is reported once to AdTracker as a "preload_failed"
 * anomaly, and the caller then gets an Exception with the message "no ad data". Failures include a
 * bad status, malformed JSON or an empty "data".
 */
package com.netease.leihuo.tracker.ad;

import com.netease.leihuo.tracker.ad2.AdTracker;
import com.netease.leihuo.tracker.json.JsonUtil;
import com.netease.leihuo.tracker.net.HttpResponse;
import com.netease.leihuo.tracker.util.Md5Util;
import com.netease.leihuo.tracker.util.RandomUtil;
import com.netease.leihuo.tracker.view.Ad;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AdService {

    private static final String TAG = "AdService";

    /**
     * Throws rather than returning null, and the message is the same for every failure, so the
     * specific cause appears only in the anomaly report.
     */
    public static Ad parseAd(HttpResponse response) throws Exception {
        String content = null;
        try {
            if (response.exception != null || response.statusCode != 200) {
                content = "no ad data,exception:" + response.exception + ",content:" + response.content;
                // The exception thrown next is caught below, which does not report this case again.
                AdTracker.getInstance().reportAnomaly("preload_failed", content);
                throw new Exception("load ad data failed");
            }
            JSONObject json = new JSONObject(response.content);
            Ad myAd = new Ad();
            // getJSONObject throws when "data" is absent or not an object, and that lands in the
            // catch below; an empty object is rejected explicitly next.
            JSONObject data = json.getJSONObject("data");
            if (data.length() == 0) {
                throw new Exception("no ad data");
            }
            // The opt getters never throw: missing numbers become 0 and missing strings become an
            // empty string, except where a default is passed.
            myAd.setAdId(data.optLong("ad_id"));
            myAd.setAdBid(data.optInt("ad_bid"));
            myAd.setAdType(data.optInt("material_type"));
            myAd.setAdSeriesId(data.optLong("ad_series_id"));
            myAd.setAdCreativeId(data.optLong("ad_creative_id"));
            myAd.setAdAppId(data.optString("ad_app_id"));
            // A null default keeps an absent value apart from an empty one, both here and for the
            // material and landing page URLs below.
            myAd.setAdChargeMode(data.optString("ad_charge_mode", null));
            JSONArray array = data.optJSONArray("material_txt");
            if (array != null) {
                int textLen = array.length();
                String[] texts = new String[textLen];
                for (int i = 0; i < textLen; i++) {
                    // optString turns non-string elements into text, so the array ["a", 3] becomes
                    // {"a", "3"}.
                    texts[i] = array.optString(i);
                }
                myAd.setMaterialTxt(texts);
            }
            myAd.setAdAppIcon(data.optString("ad_app_icon"));
            myAd.setMaterialUrl(data.optString("material_url", null));
            myAd.setLandingPageUrl(data.optString("landing_page_url", null));
            myAd.setVideoEndImageUrl(data.optString("video_end_image_url"));
            myAd.setScreenType(data.optInt("screen_direction", 1));
            JSONObject dtlsJson = data.optJSONObject("dtls");
            if (dtlsJson != null) {
                String dtlsString = dtlsJson.toString();
                // The nested object is serialized again and parsed by JsonUtil, so the Ad holds a
                // plain Map rather than a JSONObject.
                Map<String, Object> map = JsonUtil.fromJson(dtlsString, Map.class);
                myAd.setDtls(map);
            }
            return myAd;
        } catch (Exception e) {
            // Every failure other than the status check above is reported here with its message,
            // including JSON errors and the empty-data check.
            if (content == null) {
                AdTracker.getInstance().reportAnomaly("preload_failed", "occur an error," + e.getMessage());
            }
            content = "occur an error,";
            content += e.getMessage();
            throw new Exception("no ad data");
        }
    }

    private static String createRequestId() {
        return Md5Util.md5OrDefault(RandomUtil.randomString(16) + System.currentTimeMillis(), System.currentTimeMillis() + "");
    }
}
