// Stand-in for Google Mobile Ads 19.x (play-services-ads, not served here): only the members the SDK calls.
package com.google.android.gms.ads.mediation;

import android.content.Context;
import android.os.Bundle;

/** What Google Mobile Ads gives an adapter to load a rewarded ad: a context and the server parameters. */
public class MediationRewardedAdConfiguration {

    private final Context mContext;
    private final Bundle mServerParameters;

    public MediationRewardedAdConfiguration(Context context, Bundle serverParameters) {
        mContext = context;
        mServerParameters = serverParameters;
    }

    public Context getContext() {
        return mContext;
    }

    public Bundle getServerParameters() {
        return mServerParameters;
    }
}
