/*
 * Refreshes the cached IPv4 address and country through GeoIpRequest. The network is skipped when
 * both values are stored and less than two hours old (2 × 60 × 60 × 1000 = 7,200,000 ms).
 */
package com.netease.leihuo.tracker.ad;

import android.text.TextUtils;

import com.netease.leihuo.tracker.database.ConfigDao;
import com.netease.leihuo.tracker.database.TrackerSettings;
import com.netease.leihuo.tracker.request.GeoIpRequest;

public final class IpLocator {

    public static void refresh() {
        long lastTime = TrackerSettings.getLastObtainIpv4CountryTime();
        String ipv4 = TrackerSettings.getValue("key_ipv4_info");
        String country = TrackerSettings.getValueOrDefault("key_country_info", "00");
        if (!TextUtils.isEmpty(ipv4) && !TextUtils.isEmpty(country)
                && System.currentTimeMillis() - lastTime <= 2 * 60 * 60 * 1000) {
            return;
        }
        // Values are saved only when GeoIpCallback gets a successful response; on failure nothing
        // is stored, so the next refresh tries again.
        GeoIpRequest request = new GeoIpRequest(new GeoIpRequest.GeoIpCallback() {
            @Override
            public void onLocated(String ip, String country) {
                TrackerSettings.putValue("key_ipv4_info", ip);
                TrackerSettings.putValue("key_country_info", country);
                ConfigDao.putValue("key_last_obtain_ipv4_country_time", String.valueOf(System.currentTimeMillis()));
            }
        });
        request.execute();
    }
}
