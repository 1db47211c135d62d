/*
 * Runs SDK start-up. initialize stores configCallback, then loads the advertising ID, and only
 * then does requestConfig call the init API. A successful response is cached in SessionPrefs. On
 * failure the cached copy is replayed if one exists; otherwise the request is retried up to three
 * times. configCallback parses the config, stores it in GameState and passes the resulting map to
 * the game's InitCallback. requestConfig relies on configCallback, so it only works after
 * initialize has set it.
 */
package com.wellevex.nosdk.payment;

import android.app.Activity;
import android.text.TextUtils;

import com.wellevex.common.utils.LogUtils;
import com.wellevex.nosdk.analytics.AnalyticsFacade;
import com.wellevex.nosdk.bean.AgeRating;
import com.wellevex.nosdk.bean.LoginMode;
import com.wellevex.nosdk.channel.ChannelType;
import com.wellevex.nosdk.constants.ErrorMessages;
import com.wellevex.nosdk.identity.AdIdHelper;
import com.wellevex.nosdk.api.SdkApi;
import com.wellevex.nosdk.prefs.GameState;
import com.wellevex.nosdk.prefs.SessionPrefs;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 初始化管理
 */
public class SdkInitializer {

    /**
     * Replaced on every initialize call, so results go to the newest InitCallback.
     */
    private ConfigCallback configCallback; // 游戏初始化回调
    /**
     * Reset to 0 after each ad ID load. With no cache, a failing server gets one request plus
     * three retries, four in all, before the failure is reported.
     */
    private int retryCount;

    public void initialize(Activity activity, final InitCallback callback) {
        configCallback = new ConfigCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                LogUtils.d("初始化成功，返回的配置：" + data.toString());
                // 1、解析配置数据
                final HashMap<String, Object> info = parseConfig(data);

                // 2、缓存起来
                GameState gameState = GameState.getInstance();
                // These casts match the types parseConfig stores under each key; changing a type
                // there makes them throw ClassCastException.
                gameState.setGamesSwitch((int)info.get("games_switch"));
                gameState.setChannelTypes(ChannelType.format((JSONArray)info.get("login_channels")));
                gameState.setAgeInfos(AgeRating.listFromJson((JSONArray)info.get("age_gate_config")));
                // May be null when the server sends a loginType other than 0 or 1.
                gameState.setLoginMode((LoginMode)info.get("login_mode"));
                gameState.setGuestLogoutSwitch((int)info.get("guest_logout_switch"));

                // 3、返回给游戏
                callback.onSuccess(info);
            }

            @Override
            public void onFailure(int code, String msg) {
                LogUtils.e("初始化失败：" + ErrorMessages.getErrorMessage(code, msg));
                callback.onFailure(code, msg);
            }
        };
        // 获取udid后再请求初始化接口
        AdIdHelper.loadAdIdWithPermission(activity, new AdIdHelper.AdIdCallback() {
            @Override
            public void onAdIdLoaded(String adId) {
                AnalyticsFacade.setCommonParam("udid", adId);
                AnalyticsFacade.logSdkEvent("sdk_init");
                LogUtils.d("adId = " + adId);
                // 请求初始化接口
                retryCount = 0; // 先将重试计数器设为0
                requestConfig();
            }
        });
    }

    /**
     * 请求初始化，失败时优先使用之前缓存的配置，没有缓存则重试
     */
    private void requestConfig() {
        // Passes true while age info has not yet been checked in SessionPrefs.
        SdkApi.loginInit(!SessionPrefs.getInstance().isAgeInfoChecked(), new SdkApi.ResultListener() {
            @Override
            public void onSuccess(JSONObject data) {
                LogUtils.d("初始化成功：" + data.toString());
                // 缓存起来
                SessionPrefs.getInstance().setInitConfig(data.toString());
                // 然后在上层进行数据处理
                configCallback.onSuccess(data);
            }

            @Override
            public void onError(int code, String msg) {
                // 初始化失败，首先判断有没有缓存数据，有的话，可以直接返回给游戏
                String initConfig = SessionPrefs.getInstance().getInitConfig();
                // A cached config wins over retrying: when a cache exists, a failure never
                // retries. If the cache cannot be parsed, the current error is reported instead.
                if (!TextUtils.isEmpty(initConfig)) {
                    LogUtils.d("存在之前的配置：" + initConfig);
                    try {
                        JSONObject data = new JSONObject(initConfig);
                        // 然后在上层进行数据处理
                        configCallback.onSuccess(data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        configCallback.onFailure(code, msg);
                    }
                    return;
                }

                // 没有缓存数据，就得重试
                if (retryCount < 3) {
                    retryCount++;
                    LogUtils.d("重试初始化：第" + retryCount + "次");
                    requestConfig();
                } else {
                    LogUtils.d("初始化失败，且已经重试了3次，回调给游戏");
                    configCallback.onFailure(code, msg);
                }
            }
        });
    }

    /**
     * 解析初始化配置
     */
    private HashMap<String, Object> parseConfig(JSONObject data) {
        // Missing keys give 0 for loginType (PLATFORM_LOGIN_MODE) and gamesSwitch, 1 for
        // guestLogoutSwitch, and null for both arrays.
        HashMap<String, Object> result = new HashMap<>();
        result.put("login_mode", LoginMode.getLoginMode(data.optInt("loginType")));
        result.put("games_switch", data.optInt("gamesSwitch"));
        result.put("login_channels", data.optJSONArray("loginChannels"));
        result.put("age_gate_config", data.optJSONArray("ageInfo"));
        result.put("guest_logout_switch", data.optInt("guestLogoutSwitch", 1));
        return result;
    }

    /**
     * 内部配置信息获取回调
     */
    interface ConfigCallback {
        void onSuccess(JSONObject data);

        void onFailure(int code, String msg);
    }

    /**
     * 初始化回调
     */
    public interface InitCallback {
        void onSuccess(HashMap<String, Object> result);

        void onFailure(int code, String msg);
    }
}
