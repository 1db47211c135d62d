/*
 * Stores an age value and an adult flag in SessionPrefs as an AgeRating, and only logs an error
 * for empty input.
 */
package com.wellevex.nosdk.compatible;

import android.text.TextUtils;

import com.wellevex.common.utils.LogUtils;
import com.wellevex.nosdk.bean.AgeRating;
import com.wellevex.nosdk.prefs.SessionPrefs;

public class AgeInfoCompatible {

    public static void setAgeInfo(String ageInfo, boolean isAdult) {
        if (TextUtils.isEmpty(ageInfo)) {
            LogUtils.e("AgeInfoCompatible#setAgeInfo ageInfo不能为空");
            return;
        }

        AgeRating ageRating = new AgeRating();
        ageRating.setAge(ageInfo);
        // Adults map to type 2, everyone else to type 1.
        ageRating.setType(isAdult ? 2 : 1);
        SessionPrefs.getInstance().setAgeInfo(ageRating);
    }
}
