// Stand-in for Google Mobile Ads 19.x (play-services-ads, not served here): only the members the SDK calls.
package com.google.ads.mediation.admob;

import com.google.android.gms.ads.mediation.MediationExtrasReceiver;

/** AdMob's own adapter; the SDK names it only as the key of its network extras ("npa"). */
public final class AdMobAdapter implements MediationExtrasReceiver {
}
