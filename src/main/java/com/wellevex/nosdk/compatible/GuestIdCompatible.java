/*
 * Saves a non-empty guest id into SessionPrefs. A null or empty id is only logged and leaves the
 * stored value unchanged.
 */
package com.wellevex.nosdk.compatible;

import android.text.TextUtils;

import com.wellevex.common.utils.LogUtils;
import com.wellevex.nosdk.prefs.SessionPrefs;

public class GuestIdCompatible {

    public static void setGuestId(String guestId) {
        if (TextUtils.isEmpty(guestId)) {
            LogUtils.e("GuestIdCompatible#setGuestId 游客id不能为空");
            return;
        }

        SessionPrefs.getInstance().setGuestId(guestId);
    }
}
