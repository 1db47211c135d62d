/*
 * Static entry point for analytics: initAnalytics sets up the shared BiLogWriter, then adds the
 * game id and SDK version to the common parameters sent with every record. The other methods
 * forward events to that writer's sdk or game channel, so initAnalytics is the call that prepares
 * them.
 */
package com.wellevex.nosdk.analytics;

import android.app.Application;

import com.wellevex.nosdk.OmniSdkApiManager;
import com.wellevex.nosdk.bean.GameConfig;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsFacade {

    /**
     * 初始化埋点
     */
    public static void initAnalytics(Application application) {
        // Must come before the putAllCommonParams below: init replaces the common parameter map
        // with the device base set, so anything added earlier would be dropped.
        BiLogWriter.getInstance().init(application, GameConfig.getInstance().getBiUploadAction());

        //游戏ID
        Map<String, Object> params = new HashMap<>();
        params.put("gameid", GameConfig.getInstance().getGameId());
        params.put("sdk_version", OmniSdkApiManager.getInstance().getSdkVersion());

        //初始化必要的公共参数
        BiLogWriter.getInstance().putAllCommonParams(params);
    }

    /**
     * 更新公共参数
     */
    public static void setCommonParam(String key, Object val) {
        BiLogWriter.getInstance().putCommonParam(key, val);
    }

    /**
     * 自己写sdk日志
     */
    public static void logSdkEvent(String type, Map<String,Object> extras, boolean flush){
        BiLogWriter.getInstance().logSdk(type, extras, flush);
    }

    /**
     * 自己写sdk日志
     */
    public static void logSdkEvent(String type, Map<String,Object> extras) {
        logSdkEvent(type, extras, false);
    }

    public static void logSdkEvent(String type) {
        logSdkEvent(type, null);
    }

    /**
     * 自己写game日志
     */
    public static void logGameEvent(String type, Map<String,Object> extras, boolean flush){
        BiLogWriter.getInstance().logGame(type, extras, flush);
    }
}
