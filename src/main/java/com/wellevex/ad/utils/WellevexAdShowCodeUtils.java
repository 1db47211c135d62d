/*
 * Maps rewarded ad show error codes to readable labels, using the ad SDK's RewardedAdCallback
 * constants directly as case labels rather than literal numbers; any code outside those four cases
 * yields "Unknown error".
 */
package com.wellevex.ad.utils;

import com.google.android.gms.ads.rewarded.RewardedAdCallback;

public class WellevexAdShowCodeUtils {
    /**
     * Switch labels must be compile-time constants, so this compiles only while the
     * RewardedAdCallback codes stay static final ints.
     */
    public static String codeToString(int errorCode) {
        String errorMsg;
        switch (errorCode) {
            case RewardedAdCallback.ERROR_CODE_INTERNAL_ERROR:
                errorMsg = "ERROR_CODE_INTERNAL_ERROR - 内部出现问题。";
                break;
            case RewardedAdCallback.ERROR_CODE_AD_REUSED:
                errorMsg = "ERROR_CODE_AD_REUSED - 激励广告已展示。 RewardedAd 对象是一次性对象，且仅可展示一次。将新的 RewardedAd 实例化并进行加载，即可展示新的广告。";
                break;
            case RewardedAdCallback.ERROR_CODE_NOT_READY:
                errorMsg = "ERROR_CODE_NOT_READY - 广告尚未成功加载。";
                break;
            case RewardedAdCallback.ERROR_CODE_APP_NOT_FOREGROUND:
                errorMsg = "ERROR_CODE_APP_NOT_FOREGROUND - 应用未在前台运行时，广告无法展示。";
                break;

            default:
                errorMsg = "Unknown error";
                break;
        }

        return errorMsg;
    }
}
