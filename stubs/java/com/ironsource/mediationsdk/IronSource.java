// Stand-in for the ironSource mediation SDK (com.ironsource.sdk:mediationsdk, not served here):
// only the members the SDK calls. It keeps what it is told.
package com.ironsource.mediationsdk;

import android.app.Activity;

public final class IronSource {

    private static Activity sActivity;
    private static boolean sResumed;
    private static Boolean sConsent;

    private IronSource() {
    }

    public static void onResume(Activity activity) {
        sActivity = activity;
        sResumed = true;
    }

    public static void onPause(Activity activity) {
        sActivity = activity;
        sResumed = false;
    }

    public static void setConsent(boolean consent) {
        sConsent = consent;
    }

    /** Stand-in only: the activity last resumed or paused, whether it is resumed, the consent (null: never told). */
    public static Activity getActivity() {
        return sActivity;
    }

    public static boolean isResumed() {
        return sResumed;
    }

    public static Boolean getConsent() {
        return sConsent;
    }
}
