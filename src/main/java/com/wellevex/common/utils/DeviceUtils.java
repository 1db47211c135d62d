/*
 * Reads simple facts about the device and app: orientation, version name, language, OS release,
 * brand, model and screen size in pixels. Only getVersionName guards against failure.
 */
package com.wellevex.common.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

public class DeviceUtils {

    public static boolean isLandscape(Context context) {
        // Only landscape gives true; portrait and undefined both give false.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The app's versionName, or "" when it cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            String versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            // A null versionName is mapped to "", so callers never get null.
            return versionName == null ? "" : versionName;
        } catch (Exception e) {
            LogUtils.e("getVersionName", e);
            return "";
        }
    }

    /**
     * The device language code, e.g. "en".
     */
    public static String getLanguage() {
        // Reads the default locale at call time, so the answer follows a later locale change.
        return Locale.getDefault().getLanguage();
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Width in pixels for the current orientation.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        // Like the width, follows the current orientation, since it reads the context's display
        // metrics.
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
