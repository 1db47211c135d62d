// Stand-in for Google Mobile Ads 19.x (play-services-ads, not served here): only the members the SDK calls.
package com.google.android.gms.ads.mediation;

/** An adapter that takes network extras in an AdRequest. */
public interface MediationExtrasReceiver {
}
