/*
 * Builds AdMob ad requests from two process-wide static settings, a GDPR consent flag and an
 * optional test device id; set them before calling create, since each create reads their current
 * values.
 */
package com.wellevex.ad.sdk;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

public class AdRequestCreator {

    /**
     * 是否同意GDPR
     */
    private static boolean consentGdpr = true;

    /**
     * testDeviceId
     */
    private static String testDeviceId;

    public static void setConsentGdpr(boolean consent) {
        consentGdpr = consent;
    }

    public static void setTestDeviceId(String testDeviceId) {
        AdRequestCreator.testDeviceId = testDeviceId;
    }

    public static AdRequest.Builder create() {
        AdRequest.Builder builder = new AdRequest.Builder();
        // Consent defaults to true, so the extras bundle with npa=1 is added only after
        // setConsentGdpr(false).
        if (!consentGdpr) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        if (!TextUtils.isEmpty(testDeviceId)) {
            builder.addTestDevice(testDeviceId);
        }
        return builder;
    }
}
