// Part of the Google Mobile Ads 19.x stand-in (play-services-ads, not served here): its placeholder ad server and player.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.ads.rewarded.RewardItem;

/**
 * Not a Google Mobile Ads class: the stand-in's own ad server and player. Every request with an
 * ad unit id is filled with a blank placeholder ad, answered on the main looper. A run sets the
 * reward that rewarded ads grant (none unless set) and makes the close a player would make.
 */
public final class PlaceholderAds {

    public static final String ADAPTER_CLASS_NAME = "com.google.ads.mediation.admob.AdMobAdapter";

    private static AdRequest sLastRequest;
    private static RewardItem sReward;
    private static Runnable sCloseOpenAd;

    private PlaceholderAds() {
    }

    /** The last request any ad made. */
    public static AdRequest getLastRequest() {
        return sLastRequest;
    }

    /** The reward a rewarded ad grants from now on; a null type grants none. */
    public static void setReward(final String type, final int amount) {
        sReward = type == null ? null : new RewardItem() {
            @Override
            public String getType() {
                return type;
            }

            @Override
            public int getAmount() {
                return amount;
            }
        };
    }

    /** The player closes the full-screen ad that is open; false when none is. */
    public static boolean closeAd() {
        Runnable close = sCloseOpenAd;
        sCloseOpenAd = null;
        if (close == null) {
            return false;
        }
        close.run();
        return true;
    }

    // What follows serves the stand-in's own ad classes.

    /** Records the request and tells whether it can be filled: it needs an ad unit id. */
    public static boolean request(String adUnitId, AdRequest adRequest) {
        sLastRequest = adRequest;
        return !TextUtils.isEmpty(adUnitId);
    }

    public static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    /** A full-screen ad opened; close runs when the player closes it. */
    public static void opened(Runnable close) {
        sCloseOpenAd = close;
    }

    public static RewardItem reward() {
        return sReward;
    }
}
