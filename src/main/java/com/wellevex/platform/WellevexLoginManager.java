/*
 * Lazily created singleton that holds the host activity, sets the UI language through
 * StringResolver and opens WellevexLoginActivity to log in. init must run before login, which
 * throws while no activity is held, and release clears the activity again. login wraps the
 * caller's callback so that the user name is stored in AccountStore after each success. callback()
 * returns that wrapper.
 */
package com.wellevex.platform;

import android.app.Activity;
import android.content.Intent;

import com.wellevex.platform.bean.AgeInfo;
import com.wellevex.platform.bean.Language;
import com.wellevex.platform.bean.WellevexUser;
import com.wellevex.platform.bi.BiLogger;
import com.wellevex.platform.bi.WellevexBILogEventListener;
import com.wellevex.platform.storage.account.AccountStore;
import com.wellevex.platform.util.AgeInfoStore;
import com.wellevex.platform.util.CaptchaHelper;
import com.wellevex.platform.util.StringResolver;
import com.wellevex.platform.view.activity.WellevexLoginActivity;

/**
 * 账号系统
 */
public class WellevexLoginManager {
    private static WellevexLoginManager instance;
    /**
     * Held from init until release. While it is null, login throws and setLanguage returns without
     * doing anything.
     */
    private Activity activity;

    /**
     * Replaced on every login call, so only the most recent caller's callback is reachable through
     * callback().
     */
    private LoginCallback loginCallback;

    public static WellevexLoginManager getInstance() {
        // Double-checked locking: the outer test skips the lock once the instance exists, and the
        // inner test stops two threads that both passed the outer one from each building an
        // instance.
        if (instance == null) {
            synchronized (WellevexLoginManager.class) {
                if (instance == null) {
                    instance = new WellevexLoginManager();
                }
            }
        }
        return instance;
    }

    private WellevexLoginManager() {

    }

    /**
     * 传入activity初始化登录系统
     *
     * @param activity activity
     */
    public void init(Activity activity) {
        init(activity, Language.SYSTEM);
    }

    /**
     * 传入activity初始化登录系统，同时指定语言
     *
     * @param activity activity
     */
    public void init(Activity activity, Language language) {
        this.activity = activity;
        // 指定用户设置的语言
        StringResolver.getInstance().setLocale(this.activity.getApplicationContext(), Language.getLocale(language));
        AccountStore.getInstance().init(this.activity);
    }

    /**
     * 设置用户游戏内的语言
     *
     * @param language 语言
     */
    public void setLanguage(Language language) {
        if (activity == null) {
            return;
        }
        StringResolver.getInstance().setLocale(activity.getApplicationContext(), Language.getLocale(language));
    }

    /**
     * 设置用户地区年龄信息
     *
     * @param ageInfo 用户所在地年龄信息
     */
    public void setUserAgeInfo(AgeInfo ageInfo) {
        AgeInfoStore.saveAgeInfo(activity, ageInfo);
    }

    /**
     * 是否开启验证码服务
     *
     * @param enabled 开启
     */
    public void enableCaptcha(boolean enabled) {
        CaptchaHelper.setEnabled(enabled);
    }

    /**
     * 开始登陆
     */
    public void login(final LoginCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("callback 不能为空！");
        }
        if (activity == null) {
            throw new IllegalArgumentException("activity 不能为空！请先初始化！");
        }
        loginCallback = new LoginCallback() {
            @Override
            public void onSuccess(WellevexUser wellevexUser) {
                // The caller's callback runs before the user name is written to AccountStore.
                callback.onSuccess(wellevexUser);
                AccountStore.getInstance().setUserName(wellevexUser.getJvUserName());
            }

            @Override
            public void onFailure(String msg) {
                callback.onFailure(msg);
            }
        };
        // Started from the held activity with no extra flags, so the login screen opens on top of
        // it.
        startLoginActivity();
    }

    private void startLoginActivity() {
        Intent intent = new Intent(activity, WellevexLoginActivity.class);
        activity.startActivity(intent);
    }

    public LoginCallback callback() {
        return loginCallback;
    }

    /**
     * 埋点
     *
     * @param listener 埋点监听
     */
    public void setBILogEventListener(WellevexBILogEventListener listener) {
        BiLogger.getInstance().setListener(listener);
    }

    /**
     * 清理资源
     */
    public void release() {
        // Only the activity is dropped. The stored login callback, the locale and the BI listener
        // stay set.
        activity = null;
    }
}
