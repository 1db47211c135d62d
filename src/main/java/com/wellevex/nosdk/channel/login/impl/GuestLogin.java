/*
 * Logs in as a guest by sending a locally stored guest ID to the server through SdkApi, then turns
 * the server's reply into the shared login result map. The guest ID is created once and saved in
 * SessionPrefs, so later logins reuse it. The class acts as its own SdkApi listener, so login must
 * run before onSuccess or onError. Both of those use the stored callback and dismiss the loading
 * dialog.
 */
package com.wellevex.nosdk.channel.login.impl;

import android.app.Activity;
import android.text.TextUtils;

import com.wellevex.common.utils.LogUtils;
import com.wellevex.common.utils.SecurityUtils;
import com.wellevex.nosdk.api.SdkApi;
import com.wellevex.nosdk.channel.ChannelType;
import com.wellevex.nosdk.channel.login.ChannelLogin;
import com.wellevex.nosdk.prefs.SessionPrefs;
import com.wellevex.nosdk.ui.LoadingDialog;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 游客账号登录实现
 */
public class GuestLogin implements ChannelLogin, SdkApi.ResultListener {

    private Activity activity;
    private LoadingDialog loadingDialog;
    private LoginCallback loginCallback;

    public GuestLogin(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void login(LoginCallback callback) {
        String guestId = SessionPrefs.getInstance().getGuestId();
        if(TextUtils.isEmpty(guestId)) {
            // 首次登录，需要创建
            LogUtils.d("GuestID 为空，需要创建一个游客ID");
            // Saved right away, so the same ID is reused even if this login request fails.
            guestId = generateGuestId();
            SessionPrefs.getInstance().setGuestId(guestId);
        }
        LogUtils.d("GuestID 已获取");
        loginCallback = callback;
        showLoading();
        SdkApi.guestLogin(guestId, this);
    }

    @Override
    public void logout(LogoutCallback logoutCallback) {
        if(logoutCallback != null) {
            logoutCallback.onLogout();
        }
    }

    /**
     * 随机生成游客ID
     * 生成规则：md5(uuid + 时间戳)
     * @return 游客ID
     */
    private String generateGuestId() {
        UUID uuid = UUID.randomUUID();
        long timeMillis = System.currentTimeMillis();
        // A random UUID joined with the current time in milliseconds is hashed with
        // SecurityUtils.MD5 to form the stored ID.
        String text = uuid.toString() + timeMillis;
        String md5 = SecurityUtils.MD5(text);
        LogUtils.d("已生成游客ID");
        return md5;
    }

    @Override
    public void onSuccess(JSONObject data) {
        hideLoading();
        HashMap<String, Object> map = new HashMap<>();
        // The server fields noToken, uname, aid and box are renamed to the token, user_name,
        // user_id and box_data keys that the other channels also use. Missing string fields become
        // empty strings, and a missing box becomes null.
        map.put("token", data.optString("noToken"));
        map.put("user_name", data.optString("uname"));
        map.put("user_id", data.optString("aid"));
        // box数据
        map.put("box_data", data.optJSONArray("box"));
        loginCallback.onSuccess(ChannelType.LOGIN_GUEST, map);
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        hideLoading();
        loginCallback.onFailure(ChannelType.LOGIN_GUEST, errorCode, errorMsg);
    }

    private void showLoading() {
        // The dialog is created lazily once and reused across logins.
        if(loadingDialog == null) {
            loadingDialog = new LoadingDialog(activity);
        }
        loadingDialog.show();
    }
    private void hideLoading() {
        if(loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }
}
