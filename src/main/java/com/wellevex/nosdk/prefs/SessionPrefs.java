/*
 * Per-user session data for the SDK, split over two stores: the current user and the chosen age
 * rating live in an in-memory map, and everything else goes through SpUtils under fixed keys. init
 * must run first, since every SpUtils call uses the context it stores. clear empties only the
 * in-memory map, so stored values such as the token, guest id and last-login details stay, and the
 * age rating is then read back from its JSON copy.
 */
package com.wellevex.nosdk.prefs;

import android.content.Context;
import android.text.TextUtils;

import com.wellevex.common.utils.SpUtils;
import com.wellevex.nosdk.bean.AgeRating;
import com.wellevex.nosdk.bean.GameLanguage;
import com.wellevex.nosdk.bean.User;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

public class SessionPrefs {
    private static SessionPrefs instance;
    private Context context;
    /**
     * Holds only current_user and age_gate_selected_info; values put here are lost on clear or in
     * a new process.
     */
    private HashMap<String, Object> cache = new HashMap<>();

    public static SessionPrefs getInstance() {
        if (instance == null) {
            synchronized (SessionPrefs.class) {
                if (instance == null) {
                    instance = new SessionPrefs();
                }
            }
        }
        return instance;
    }

    private SessionPrefs() {
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public void clear() {
        // After this, getCurrentUser returns null, while getAgeInfo falls back to the stored JSON.
        cache.clear();
    }

    /**
     * 存储GameLanguage
     */
    public void setLanguage(GameLanguage language) {
        // Stored as the language's index and mapped back by GameLanguage.getLanguage, so index
        // values must stay stable.
        SpUtils.putInt(context, "language", language.getIndex());
    }

    /**
     * 取得 GameLanguage
     */
    public GameLanguage getLanguage() {
        return GameLanguage.getLanguage(SpUtils.getInt(context, "language"));
    }

    /**
     * Store the user's token
     */
    public void setToken(String token) {
        SpUtils.putString(context, "token", token);
    }

    /**
     * Take the token from the local cache
     */
    public String getToken() {
        return SpUtils.getString(context, "token");
    }

    /**
     * Save the user's login method
     */
    public void setLastLoginChannelId(int channelId) {
        SpUtils.putInt(context, "last_login_channel_id", channelId);
    }

    /**
     * Get the login method
     * @return -1 if there is none
     */
    public int getLastLoginChannelId() {
        // The -1 default is passed here, so a missing value reads as -1.
        return SpUtils.getInt(context, "last_login_channel_id", -1);
    }

    /**
     * Save the user's guest login id
     */
    public void setGuestId(String guestId) {
        SpUtils.putString(context, "guest_id", guestId);
    }

    public String getGuestId() {
        return SpUtils.getString(context, "guest_id");
    }

    /**
     * 最后一次登录的用户
     */
    public void setCurrentUser(User user) {
        // Kept in memory only; unlike the last-login fields below it has no stored copy.
        cache.put("current_user", user);
    }

    /**
     * 最后一次登录的用户
     */
    public User getCurrentUser() {
        return (User) cache.get("current_user");
    }

    /**
     * Save the name of the last logged in user
     */
    public void setLastLoginChannelUserName(String userName) {
        SpUtils.putString(context, "last_login_channel_user_name", userName);
    }

    /**
     * Get the last logged in user's name
     */
    public String getLastLoginChannelUserName() {
        return SpUtils.getString(context, "last_login_channel_user_name");
    }

    /**
     * Save the first name of the last logged-in user (channel login)
     */
    public void setLastLoginChannelUserFirstName(String userFirstName) {
        SpUtils.putString(context, "last_login_channel_user_first_name", userFirstName);
    }

    public String getLastLoginChannelUserFirstName() {
        return SpUtils.getString(context, "last_login_channel_user_first_name");
    }

    /**
     * Save the last name of the last logged-in user (channel login)
     */
    public void setLastLoginChannelUserLastName(String userLastName) {
        SpUtils.putString(context, "last_login_channel_user_last_name", userLastName);
    }

    public String getLastLoginChannelUserLastName() {
        return SpUtils.getString(context, "last_login_channel_user_last_name");
    }

    /**
     * Save the last logged-in user iconUrl
     */
    public void setLastLoginChannelUserIconUrl(String url) {
        SpUtils.putString(context, "last_login_chanel_user_icon_url", url);
    }

    public String getLastLoginChannelUserIconUrl() {
        return SpUtils.getString(context, "last_login_chanel_user_icon_url");
    }

    /**
     * get adId
     */
    public String getAdId() {
        return SpUtils.getString(context, "ad_id");
    }

    /**
     * save adId
     */
    public void setAdId(String adId) {
        SpUtils.putString(context, "ad_id", adId);
    }

    /**
     * get InitConfig
     */
    public String getInitConfig() {
        return SpUtils.getString(context, "init_config");
    }

    /**
     * save InitConfig
     */
    public void setInitConfig(String initConfig) {
        SpUtils.putString(context, "init_config", initConfig);
    }

    /**
     * 年龄选项
     */
    public void setAgeInfo(AgeRating info) {
        if (info == null) {
            // null is stored as the empty string, which getAgeInfo treats as no value and answers
            // with null.
            SpUtils.putString(context, "age_gate_selected_info", "");
            cache.put("age_gate_selected_info", null);
        } else {
            // Cache and storage are both updated, so the in-memory object and the JSON agree after
            // a clear.
            cache.put("age_gate_selected_info", info);
            SpUtils.putString(context, "age_gate_selected_info", info.toJson());
        }
    }

    /**
     * 年龄选项
     */
    public AgeRating getAgeInfo() {
        // A value parsed from storage is not put back in the cache, so after clear each call
        // parses the JSON again.
        AgeRating info = (AgeRating) cache.get("age_gate_selected_info");
        if (info != null) {
            return info;
        }
        String infoJson = SpUtils.getString(context, "age_gate_selected_info");
        if (!TextUtils.isEmpty(infoJson)) {
            return AgeRating.fromJsonString(infoJson);
        }
        return null;
    }

    /**
     * 记录已上传年龄信息的账号
     *
     * @param accountId 账号ID
     */
    public void addUploadedAgeInfoAccount(String accountId) {
        // Empty or null ids are ignored, so they never enter the set.
        if (TextUtils.isEmpty(accountId)) {
            return;
        }
        Set<String> accountSet = SpUtils.getStringSet(context, "had_upload_age_info_account_set");
        // A copy: the set that getStringSet returns must not be changed, or the change is not kept.
        accountSet = accountSet == null ? new LinkedHashSet<>() : new LinkedHashSet<>(accountSet);

        // LinkedHashSet keeps insertion order; adding an id already present changes nothing but
        // still rewrites the set.
        accountSet.add(accountId);
        SpUtils.putStringSet(context, "had_upload_age_info_account_set", accountSet);
    }

    /**
     * 指定账号是否已上传过年龄信息
     *
     * @param accountId 账号ID
     */
    public boolean hasUploadedAgeInfo(String accountId) {
        Set<String> accountSet = SpUtils.getStringSet(context, "had_upload_age_info_account_set");
        // A missing set means no account has been recorded, giving false.
        return accountSet != null && accountSet.contains(accountId);
    }

    /**
     * 标记已校验年龄信息
     */
    public void markAgeInfoChecked() {
        SpUtils.putBoolean(context, "had_check_user_age_info", true);
    }

    /**
     * 是否已校验年龄信息
     */
    public boolean isAgeInfoChecked() {
        // A device-wide flag, not per account, set only by markAgeInfoChecked and never cleared in
        // this class.
        return SpUtils.getBoolean(context, "had_check_user_age_info");
    }
}
