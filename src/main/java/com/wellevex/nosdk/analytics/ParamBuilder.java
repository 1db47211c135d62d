/*
 * Static builders for the key-value maps attached to BI events: a base set of device and locale
 * fields that BiLogWriter makes common to every record, and small per-event maps for login,
 * channel, agreement, online time, results and purchases. Each call returns a new HashMap, so
 * callers may add to it freely.
 */
package com.wellevex.nosdk.analytics;

import android.content.Context;

import com.wellevex.common.utils.DeviceUtils;
import com.wellevex.nosdk.bean.AgeRating;
import com.wellevex.nosdk.bean.OnlineTimeInfo;
import com.wellevex.nosdk.prefs.SessionPrefs;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class ParamBuilder {
    public static Map<String, Object> buildBaseParams(Context context) {
        Map<String, Object> map = new HashMap<>();

        // Country, language and time zone are read when the map is built, which BiLogWriter does
        // once in init, so a later change of system locale or zone is not reflected in the common
        // params.
        map.put("country", Locale.getDefault().getCountry());
        //client类型提供则为app
        map.put("client", "app");
        //平台提供则为ANDROID
        map.put("platform", "ANDROID");
        //OS提供
        map.put("os", DeviceUtils.getSystemVersion());
        //time_zone为当前时区的简称
        map.put("time_zone", TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT));
        //system_language是系统语言
        map.put("system_language", Locale.getDefault().getLanguage());
        //游戏版本
        map.put("client_version", DeviceUtils.getVersionName(context));

        return map;
    }

    public static Map<String, Object> buildDeviceParams(Context context) {
        Map<String, Object> map = new HashMap<>();

        map.put("device_model", DeviceUtils.getDeviceModel());
        map.put("screenwidth", DeviceUtils.getScreenWidth(context));
        map.put("screenheight", DeviceUtils.getScreenHeight(context));

        return map;
    }

    /**
     * 登录埋点参数构建
     *
     */
    public static Map<String, Object> buildLoginParams(boolean isAutoLogin) {
        Map<String, Object> map = new HashMap<>();

        //认证方式
        map.put("logintype", isAutoLogin ? "auto_login" : "channel_login");

        // Reads the age choice from SessionPrefs, in memory first and then stored JSON; with none
        // saved, adult_status is -1 and age is the empty string.
        AgeRating ageInfo = SessionPrefs.getInstance().getAgeInfo();
        //注1： 这里的adult_status是数字
        int adultStatus = ageInfo != null ? ageInfo.getType() : -1;
        map.put("adult_status", adultStatus);
        String age = ageInfo != null ? ageInfo.getAge() : "";
        map.put("age", age);

        return map;
    }

    /**
     * 构建登录渠道参数
     */
    public static Map<String, Object> buildChannelParams(int channel) {
        Map<String, Object> map = new HashMap<>();
        map.put("channel", channel);
        return map;
    }

    /**
     * 埋点参数构建，同意协议
     */
    public static Map<String, Object> buildAgreeParams(int type, int reclick) {
        Map<String, Object> map = new HashMap<>();

        //协议类型
        map.put("agree_type", type);

        //协议是否二次点击
        if (reclick != -1){
            map.put("agree_reclick", reclick);
        }

        return map;
    }

    /**
     * 构建reGameID埋点参数
     */
    public static Map<String, Object> buildReGameParams(int gameId) {
        Map<String, Object> map = new HashMap<>();
        map.put("reGameID", gameId);
        return map;
    }

    /**
     * 构建渠道参数
     * @param channel 登录渠道
     */
    public static Map<String, Object> buildChannelIdParams(int channel) {
        // Gives the same map as buildChannelParams, a single channel key.
        Map<String, Object> map = new HashMap<>();

        map.put("channel", channel);

        return map;
    }

    /**
     * 构建当前在线时长数据
     */
    public static Map<String, Object> buildOnlineTimeParams(OnlineTimeInfo info) {
        Map<String, Object> map = new HashMap<>();
        // info is dereferenced, so it must not be null; OnlineTimeTracker.getOnlineTimeInfo never
        // returns null.
        map.put("onlinetime", info.getDuration());
        map.put("sdk_account_id", info.getSdkAccountId());
        return map;
    }

    /**
     * 构建结果参数
     *
     * @return action, code, msg
     */
    public static Map<String, Object> buildResultParams(String action, int code, String msg) {
        Map<String, Object> map = new HashMap<>();
        map.put("action", action);
        map.put("code", code);
        map.put("msg", msg);
        return map;
    }

    /**
     * 商品信息
     */
    public static Map<String, Object> buildPurchaseParams(String purchaseResult) {
        Map<String, Object> map = new HashMap<>();
        map.put("purchase", purchaseResult);
        return map;
    }
}
