// Stand-in for Google Mobile Ads 19.x (play-services-ads, not served here): only the members the SDK calls.
package com.google.android.gms.ads.mediation;

public final class VersionInfo {

    private final int mMajor;
    private final int mMinor;
    private final int mMicro;

    public VersionInfo(int major, int minor, int micro) {
        mMajor = major;
        mMinor = minor;
        mMicro = micro;
    }

    @Override
    public String toString() {
        return mMajor + "." + mMinor + "." + mMicro;
    }
}
