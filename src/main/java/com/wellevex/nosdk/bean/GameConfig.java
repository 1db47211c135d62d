/*
 * Process-wide singleton holding the game settings read from the omnisdk_config asset. load must
 * be called first: it reads the properties, checks the required keys and fills the fields that the
 * getters return. It throws IllegalStateException when the asset or GameBIUploadAction is missing.
 * Language is read from SessionPrefs during load and written back by setLanguage, so SessionPrefs
 * must be usable before load runs. Account ID and game ID can also be changed later at runtime.
 */
package com.wellevex.nosdk.bean;

import android.content.Context;
import android.text.TextUtils;

import com.wellevex.common.utils.FileUtils;
import com.wellevex.common.utils.LogUtils;
import com.wellevex.nosdk.prefs.SessionPrefs;

import java.util.Properties;

/**
 * assets/omnisdk_config文件数据管理
 */
public class GameConfig {
    /**
     * Created lazily by getInstance on first use.
     */
    private static GameConfig instance;

    private long gameId;
    private String accountId;
    private GameLanguage language;
    private boolean captchaEnabled;
    private String biUploadAction;
    private AiHelpConfig aiHelpConfig;
    /**
     * These default to true and stay true unless load finds the matching property with a value
     * other than "true".
     */
    private boolean facebookLoginEnabled = true;
    private boolean googleLoginEnabled = true;
    private boolean wellevex163LoginEnabled = true;

    private GameConfig() {

    }

    /**
     * Double-checked locking: the lock is taken only while no instance exists yet.
     */
    public static GameConfig getInstance() {
        if (instance == null) {
            synchronized (GameConfig.class) {
                if (instance == null) {
                    instance = new GameConfig();
                }
            }
        }
        return instance;
    }

    public void load(Context context) {
        Properties config = FileUtils.readAssetConfig(context, "omnisdk_config");
        if (config == null) {
            throw new IllegalStateException("assets/omnisdk_config 配置文件不存在！请先配置好配置文件！");
        }

        // GameID is required: if it is missing or not a number, Long.parseLong throws
        // NumberFormatException.
        gameId = Long.parseLong(config.getProperty("GameID"));
        // Captcha is enabled only when EnableCaptcha is absent or exactly "1"; "true" or "0" turn
        // it off.
        captchaEnabled = TextUtils.equals("1", config.getProperty("EnableCaptcha", "1")); // 没有配置，默认开启
        biUploadAction = config.getProperty("GameBIUploadAction");
        // An empty value counts as missing, so an empty GameBIUploadAction fails the same way as
        // an absent one.
        if (TextUtils.isEmpty(biUploadAction)) {
            throw new IllegalStateException("assets/omnisdk_config 的GameBIUploadAction，不能为空！");
        }

        LogUtils.d("GameID = " + gameId);
        language = SessionPrefs.getInstance().getLanguage();

        // AIHelpAppKey, AIHelpDomain, AIHelpAppId
        String appKey = config.getProperty("AIHelpAppKey");
        String domain = config.getProperty("AIHelpDomain");
        String appId = config.getProperty("AIHelpAppId");
        // aiHelpConfig stays null unless all three keys are non-empty, so callers of
        // getAiHelpConfig must handle null.
        if (!TextUtils.isEmpty(appKey) && !TextUtils.isEmpty(domain) && !TextUtils.isEmpty(appId)) {
            aiHelpConfig = new AiHelpConfig(appKey, domain, appId);
        }

        LogUtils.d("enableFbLogin = " + config.getProperty("EnableFacebookLogin"));
        LogUtils.d("enableGpLogin = " + config.getProperty("EnableGoogleLogin"));
        LogUtils.d("enableWellevexLogin = " + config.getProperty("EnableMattel163Login"));
        // parseBoolean accepts only "true", ignoring case. A value of "1" or "yes" therefore
        // disables the channel, while an absent key keeps it enabled.
        facebookLoginEnabled = Boolean.parseBoolean(config.getProperty("EnableFacebookLogin", "true"));
        googleLoginEnabled = Boolean.parseBoolean(config.getProperty("EnableGoogleLogin", "true"));
        wellevex163LoginEnabled = Boolean.parseBoolean(config.getProperty("EnableMattel163Login", "true"));
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public long getGameId() {
        return gameId;
    }

    /**
     * Throws NumberFormatException for a non-numeric string.
     */
    public void setGameId(String gameId) {
        this.gameId = Long.parseLong(gameId);
    }

    public String getAccountId() {
        return accountId;
    }

    /**
     * Also persists the choice in SessionPrefs, so the next load reads it back.
     */
    public void setLanguage(GameLanguage language) {
        this.language = language;
        SessionPrefs.getInstance().setLanguage(this.language);
    }

    public GameLanguage getLanguage() {
        return language;
    }

    public boolean isCaptchaEnabled() {
        return captchaEnabled;
    }

    public String getBiUploadAction() {
        return biUploadAction;
    }

    public AiHelpConfig getAiHelpConfig() {
        return aiHelpConfig;
    }

    /**
     * 判断是否启用Facebook登录
     */
    public boolean isFacebookLoginEnabled() {
        return facebookLoginEnabled;
    }

    /**
     * 判断是否启用Google登录
     */
    public boolean isGoogleLoginEnabled() {
        return googleLoginEnabled;
    }

    /**
     * 判断是否启用Mattel163登录
     */
    public boolean isWellevex163LoginEnabled() {
        return wellevex163LoginEnabled;
    }
}
