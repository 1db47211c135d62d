/*
 * Decides whether the age check passes and reports the result through AgeCallback.onAgeChecked. A
 * rating cached in SessionPrefs answers at once. With no cached rating and no age brackets in
 * GameState, the user is treated as an adult. Otherwise a non-cancelable AgeDialog lists the
 * brackets, and the chosen rating is cached and its isValidType result is reported.
 */
package com.wellevex.nosdk.identity;

import android.app.Activity;

import com.wellevex.common.utils.LogUtils;
import com.wellevex.nosdk.bean.AgeRating;
import com.wellevex.nosdk.prefs.GameState;
import com.wellevex.nosdk.prefs.SessionPrefs;
import com.wellevex.nosdk.ui.AgeDialog;

import java.util.List;

public class AgeVerifier {

    public interface AgeCallback {
        void onAgeChecked(boolean isValidType);
    }

    /**
     * 检查年龄闸门
     */
    public static void checkAgeGate(Activity activity, final AgeCallback callback) {
        /*
         * 检查年龄信息和游戏状态
         * - 如果本地有缓存年龄，直接返回
         * - 如果没有，检查是否需要显示
         */
        AgeRating cached = SessionPrefs.getInstance().getAgeInfo();
        if (cached != null) {
            LogUtils.d("年龄信息本地缓存不为空：" + cached.toJson());
            callback.onAgeChecked(cached.isValidType());
            return;
        }

        List<AgeRating> ages = GameState.getInstance().getAgeInfos();
        // Null and empty bracket lists are handled alike: the check is marked done, no rating is
        // stored and the result is true.
        if (ages == null || ages.isEmpty()) {

            /*
             * 初始化返回的年龄段配置为空，不弹框，UserState=UNKNOWN,当成年处理
             */

            LogUtils.d("初始化返回的年龄段配置为空，不需要显示，用户状态为UNKNOWN,当成年处理");
            SessionPrefs.getInstance().markAgeInfoChecked();
            callback.onAgeChecked(true);
            return;
        }

        LogUtils.d("初始化返回的年龄段配置不为空，需要弹框供用户选择");

        /*
         * 本地没有缓存，需要显示-> 弹框
         */
        AgeDialog ageDialog = new AgeDialog(activity, ages);
        // Back press cannot close the dialog, so the callback fires only from the selection
        // listener.
        ageDialog.setCancelable(false);

        ageDialog.setListener((selectInfo) -> {
            SessionPrefs.getInstance().setAgeInfo(selectInfo);
            SessionPrefs.getInstance().markAgeInfoChecked();
            callback.onAgeChecked(selectInfo.isValidType());
        });

        ageDialog.show();
    }
}
