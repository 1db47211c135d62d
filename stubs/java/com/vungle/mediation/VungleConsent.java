// Stand-in for the AdMob Vungle adapter 6.x (com.google.ads.mediation:vungle, not served here):
// it keeps the GDPR consent it is told for Vungle.
package com.vungle.mediation;

import com.vungle.warren.Vungle;

public final class VungleConsent {

    private static Vungle.Consent sConsent;
    private static String sMessageVersion;

    private VungleConsent() {
    }

    public static void updateConsentStatus(Vungle.Consent consent, String consentMessageVersion) {
        sConsent = consent;
        sMessageVersion = consentMessageVersion;
    }

    public static Vungle.Consent getCurrentVungleConsent() {
        return sConsent;
    }

    public static String getCurrentVungleConsentMessageVersion() {
        return sMessageVersion;
    }
}
