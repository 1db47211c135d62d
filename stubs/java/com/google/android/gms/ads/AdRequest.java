// Stand-in for Google Mobile Ads 19.x (play-services-ads, not served here): only the members the SDK calls.
package com.google.android.gms.ads;

import android.os.Bundle;

import com.google.android.gms.ads.mediation.MediationExtrasReceiver;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** An ad request: network extras by adapter class and test device ids. */
public final class AdRequest {

    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private final Map<String, Bundle> mExtras;
    private final Set<String> mTestDevices;

    private AdRequest(Builder builder) {
        mExtras = new HashMap<>(builder.mExtras);
        mTestDevices = new HashSet<>(builder.mTestDevices);
    }

    public <T extends MediationExtrasReceiver> Bundle getNetworkExtrasBundle(Class<T> adapterClass) {
        return mExtras.get(adapterClass.getName());
    }

    /** Stand-in only: the test device ids added to this request. */
    public Set<String> getTestDevices() {
        return mTestDevices;
    }

    public static final class Builder {
        private final Map<String, Bundle> mExtras = new HashMap<>();
        private final Set<String> mTestDevices = new HashSet<>();

        public Builder addNetworkExtrasBundle(Class<? extends MediationExtrasReceiver> adapterClass, Bundle extras) {
            mExtras.put(adapterClass.getName(), extras);
            return this;
        }

        public Builder addTestDevice(String deviceId) {
            mTestDevices.add(deviceId);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
