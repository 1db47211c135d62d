/*
 * Reads one entry of the app's own manifest meta-data through the package manager and returns it
 * as text.
 */
package com.wellevex.common.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class ManifestUtils {

    /**
     * The application meta-data value as a string (numbers included); null when absent.
     */
    public static String getApplicationMetaDataStringValue(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // metaData is null when the manifest declares no meta-data at all; a key whose value
            // is null is treated the same as a missing key.
            if (metaData == null || metaData.get(key) == null) {
                return null;
            }
            // String.valueOf turns a non-string value into its text form, so an integer 5 comes
            // back as "5".
            return String.valueOf(metaData.get(key));
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e("meta-data " + key, e);
            return null;
        }
    }
}
