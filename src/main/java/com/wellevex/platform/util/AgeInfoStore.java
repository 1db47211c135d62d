/*
 * Persists one AgeInfo as JSON under a fixed preference key and reads it back.
 */
package com.wellevex.platform.util;

import android.content.Context;
import android.text.TextUtils;

import com.wellevex.common.utils.SpUtils;
import com.wellevex.platform.bean.AgeInfo;

public class AgeInfoStore {

    public static void saveAgeInfo(Context context, AgeInfo ageInfo) {
        if(ageInfo == null) {
            // Null clears the stored value by writing an empty string, which loadAgeInfo then
            // returns as null.
            SpUtils.putString(context, "wellevex_age_info", "");
        }else {
            SpUtils.putString(context, "wellevex_age_info", ageInfo.toJson());
        }
    }

    public static AgeInfo loadAgeInfo(Context context) {
        String ageInfoJson = SpUtils.getString(context, "wellevex_age_info");
        if(!TextUtils.isEmpty(ageInfoJson)){
            return AgeInfo.format(ageInfoJson);
        }
        return null;
    }
}
