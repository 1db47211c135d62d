/*
 * Acts as the single entry point a game calls for this SDK, turning each public call into checks
 * plus a hand-off to login, Google Play billing, account linking, saved games, AIHelp support,
 * sharing and analytics helpers. onAppCreate must run first in the main process, because it sets
 * the app context, preferences, analytics and the activity lifecycle hooks. init then creates the
 * login and payment managers once the asynchronous SdkInitializer succeeds. Most later calls
 * either report NO_INIT_ERROR or 10001, or fall through silently while those managers are null.
 * The lifecycle hooks and login/logout share the online-time tracker and the session user stored
 * in SessionPrefs. exitSdk tears down this state so that init can run again.
 */
package com.wellevex.nosdk;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.billingclient.api.ProxyBillingActivity;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.security.ProviderInstaller;
import com.ljoy.chatbot.sdk.ELvaChatServiceSdk;
import com.wellevex.common.utils.AppUtils;
import com.wellevex.common.utils.LogUtils;
import com.wellevex.common.utils.SpUtils;
import com.wellevex.nosdk.analytics.AnalyticsFacade;
import com.wellevex.nosdk.analytics.BiLogWriter;
import com.wellevex.nosdk.analytics.OnlineTimeTracker;
import com.wellevex.nosdk.analytics.ParamBuilder;
import com.wellevex.nosdk.prefs.SessionPrefs;
import com.wellevex.nosdk.bean.AgeRating;
import com.wellevex.nosdk.bean.AiHelpConfig;
import com.wellevex.nosdk.bean.GameConfig;
import com.wellevex.nosdk.bean.GameLanguage;
import com.wellevex.nosdk.bean.LoginMode;
import com.wellevex.nosdk.bean.OnlineTimeInfo;
import com.wellevex.nosdk.bean.PaymentParams;
import com.wellevex.nosdk.bean.User;
import com.wellevex.nosdk.payment.AccountLinkManager;
import com.wellevex.nosdk.payment.GooglePayManager;
import com.wellevex.nosdk.payment.LoginManager;
import com.wellevex.nosdk.payment.SdkInitializer;
import com.wellevex.nosdk.callback.OnCheckAgeGateCallback;
import com.wellevex.nosdk.callback.OnLinkChannelListener;
import com.wellevex.nosdk.callback.OnOpenWebListener;
import com.wellevex.nosdk.callback.OnQueryProductInfoCallback;
import com.wellevex.nosdk.callback.OnSwitchAccountListener;
import com.wellevex.nosdk.callback.SdkInitCallback;
import com.wellevex.nosdk.callback.SdkLoginCallback;
import com.wellevex.nosdk.callback.SdkLogoutCallback;
import com.wellevex.nosdk.callback.SdkPaymentCallback;
import com.wellevex.nosdk.callback.SdkQueryFacebookFriendsCallback;
import com.wellevex.nosdk.channel.ChannelType;
import com.wellevex.nosdk.savedgames.SavedGamesManager;
import com.wellevex.nosdk.savedgames.listener.OnConflictListener;
import com.wellevex.nosdk.savedgames.listener.OnHandleConflictListener;
import com.wellevex.nosdk.savedgames.listener.OnLoadDataListener;
import com.wellevex.nosdk.savedgames.listener.OnSaveDataListener;
import com.wellevex.nosdk.share.ShareManager;
import com.wellevex.nosdk.webview.WebDialog;
import com.wellevex.nosdk.identity.AdIdHelper;
import com.wellevex.nosdk.identity.AgeVerifier;
import com.wellevex.nosdk.identity.ResourceUtils;
import com.wellevex.nosdk.callback.SDK_CALLBACK_CODES;

import io.sentry.android.core.SentryAndroid;
import io.sentry.android.core.SentryAndroidOptions;
import io.sentry.core.Sentry;
import io.sentry.core.SentryEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 提供给开发者的接口
 */
@SuppressWarnings("unused")
public class OmniSdkApiManager {

    /**
     * Lazily created singleton; getInstance builds it the first time it is needed and returns the
     * same object afterwards.
     */
    private static OmniSdkApiManager instance;
    /**
     * Created only in init's success path and set back to null by exitSdk; login and Facebook
     * friend queries report NO_INIT_ERROR while it is null.
     */
    private LoginManager accountManager;
    /**
     * Also created on init success; pay, product queries and order restore all reject calls while
     * it is null, and the lifecycle hooks skip it then.
     */
    private GooglePayManager paymentManager;
    private SdkLogoutCallback logoutCallback;
    /**
     * Kept here as well as in the payment manager so it can be registered before init; init's
     * success path hands it to the new GooglePayManager.
     */
    private SdkPaymentCallback restoreOrderCallback;
    /**
     * Created on first use by any personal-center method, so setLanguage only pauses its dialog if
     * one of those has already run.
     */
    private AccountLinkManager personalCenterManager;
    /**
     * Becomes true only when SdkInitializer reports success and is cleared by exitSdk; a second
     * init, the age gate and the saved-games calls all check it.
     */
    private boolean initialized = false;
    /**
     * Blocks a second login while one is pending; both login variants clear it before they forward
     * the result to the caller.
     */
    private boolean loginInProgress = false;
    /**
     * Read by onAppCreate when it initialises LogUtils, so setLogEnable must be called before
     * onAppCreate for that first setting to apply.
     */
    private boolean logEnabled = false;

    //上下文
    private Context appContext;
    /**
     * Set by init and used as the host activity for the personal center, sharing, the age gate,
     * saved games and the unregister step in exitSdk.
     */
    private Activity currentActivity;
    /**
     * Built in onAppCreate so the lifecycle hooks can tell when the billing library's proxy
     * activity starts or is destroyed.
     */
    private ComponentName proxyBillingComponent;

    /**
     * Registered on the Application in onAppCreate and removed in exitSdk. It pauses and resumes
     * the online-time tracker as the app moves between background and foreground, and it drives
     * the payment manager around the billing proxy activity.
     */
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

        // Number of currently started activities. For example, starting A and then B gives 2; when
        // both stop it is back to 0, which is the background case.
        int startedActivityCount = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            LogUtils.d("activity: " + activity.getComponentName().toShortString() + ", onActivityCreated");
        }

        @Override
        public void onActivityStarted(Activity activity) {
            LogUtils.d("activity: " + activity.getComponentName().toShortString() + ", onActivityStarted, obj = " + activity);
            // Only the change from 0 to 1 counts as returning to the foreground. Starting a second
            // activity while one is already visible leaves tracking untouched.
            if (++startedActivityCount == 1) {
                //app从后台回到前台
                LogUtils.d("APP回到前台");
                if (null != paymentManager) {
                    paymentManager.stop();
                }

                // Tracking only restarts for a logged-in user, keyed by that user's account id.
                if (SessionPrefs.getInstance().getCurrentUser() != null) {
                    LogUtils.d("用户处于登录状态，继续记录时长");
                    OnlineTimeTracker.getInstance().startTracking(SessionPrefs.getInstance().getCurrentUser().getAccountId());
                } else {
                    LogUtils.d("用户没有登录，不记录时长");
                }
            }
            // The billing proxy activity is matched by its full component name, so this check runs
            // on every start, not only on foreground changes.
            if (activity.getComponentName().equals(proxyBillingComponent)) {
                LogUtils.e("GoogleProxyBillingActivity onStart");
                if (null != paymentManager) {
                    paymentManager.resume();
                }
            }
        }


        @Override
        public void onActivityResumed(Activity activity) {
            LogUtils.d("activity: " + activity.getComponentName().toShortString() + ", onActivityResumed");
        }

        @Override
        public void onActivityPaused(Activity activity) {
            LogUtils.d("activity: " + activity.getComponentName().toShortString() + ", onActivityPaused");
        }

        @Override
        public void onActivityStopped(Activity activity) {
            LogUtils.d("activity: " + activity.getComponentName().toShortString() + ", onActivityStopped");
            // Decremented on every stop so that it mirrors the increments done in
            // onActivityStarted.
            --startedActivityCount;
            // Reaching zero means no activity of the app is visible any more, so the online-time
            // tracker is stopped until the next foreground start.
            if (startedActivityCount == 0) {
                //App 退到后台了
                LogUtils.d("App 退到后台了，暂停记录时长");
                OnlineTimeTracker.getInstance().stopTracking();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            LogUtils.d("activity: " + activity.getComponentName().toShortString() + ", onActivitySaveInstanceState, bundle = " + (bundle != null ? bundle.toString() : null));
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            LogUtils.d("activity: " + activity.getComponentName().toShortString() + ", onActivityDestroyed");
            // When the billing proxy activity is destroyed, the payment manager is paused; its
            // start is what triggers resume above.
            if (activity.getComponentName().equals(proxyBillingComponent)) {
                LogUtils.e("GoogleProxyBillingActivity onDestroy");
                if (null != paymentManager) {
                    paymentManager.pause();
                }
            }

        }
    };

    private OmniSdkApiManager() {

    }

    /**
     * Uses double-checked locking on the class, so the constructor normally runs only once; every
     * caller shares the same instance and its state.
     */
    public static OmniSdkApiManager getInstance() {
        if (instance == null) {
            synchronized (OmniSdkApiManager.class) {
                if (instance == null) {
                    instance = new OmniSdkApiManager();
                }
            }
        }

        return instance;
    }

    /**
     * 设置是否打印日志，debug 包需要调用此方法，打开日志。release 包无需调用此方法
     * @param enable  是否打印日志
     */
    public void setLogEnable(boolean enable) {
        // Stored for onAppCreate's LogUtils.init and also applied to LogUtils at once, so it works
        // whether it is called before or after onAppCreate.
        logEnabled = enable;
        LogUtils.setDebug(enable);
    }

    public Context getAppContext() {
        return appContext;
    }

    private boolean aiHelpInitialized = false;

    /**
     * 设置语言。
     *
     * @param activity 游戏的 MainActivity
     * @param language 游戏确定的语言
     */
    public void setLanguage(Activity activity, GameLanguage language) {
        // Updates the stored game language and the resource locale. It also cancels an in-progress
        // official login and pauses the link dialog, so that UI already on screen does not stay in
        // the old language.
        GameConfig.getInstance().setLanguage(language);
        ResourceUtils.setLocale(activity.getApplicationContext(), GameLanguage.getLocale(language));
        if (accountManager != null) {
            accountManager.cancelOfficialLogin();
        }
        if (personalCenterManager != null) {
            personalCenterManager.pauseLinkDialog();
        }
    }

    /**
     * 应用创建时初始化SDK，只在主进程执行。
     *
     * @param application 游戏的Application对象
     */
    public void onAppCreate(Application application) {
        // The process name must equal the package name. Secondary processes such as service
        // processes skip all setup, including the lifecycle registration.
        if (TextUtils.equals(AppUtils.getCurrentProcessName(application), application.getPackageName())) {
            // Sentry is set up first so errors raised during the rest of the setup can be
            // captured. Every event it sends is tagged with the package name as its environment.
            SentryAndroid.init(application, options -> configureSentry(application, options));
            appContext = application.getApplicationContext();
            proxyBillingComponent = new ComponentName(appContext, ProxyBillingActivity.class);
            LogUtils.init("example_nosdk", logEnabled);
            // Preferences are set up before the lifecycle callbacks are registered, because those
            // callbacks read the current user from SessionPrefs.
            SpUtils.init(application.getPackageName(), 0);
            SessionPrefs.getInstance().init(application);
            GameConfig.getInstance().load(application);

            OnlineTimeTracker.getInstance().init(application);

            application.registerActivityLifecycleCallbacks(lifecycleCallbacks);

            // Applies the language stored in GameConfig, which was loaded just above, so resources
            // start in the saved locale.
            ResourceUtils.setLocale(application, GameLanguage.getLocale(GameConfig.getInstance().getLanguage()));

            AnalyticsFacade.initAnalytics(application);

            // Runs asynchronously. When the advertising id arrives it is added to every BI log as
            // "udid" (if non-empty), and then the launch event is logged.
            AdIdHelper.loadAdId(application, new AdIdHelper.AdIdCallback() {
                @Override
                public void onAdIdLoaded(String udid) {
                    if (!TextUtils.isEmpty(udid)) {
                        BiLogWriter.getInstance().putCommonParam("udid", udid);
                    }
                    AnalyticsFacade.logSdkEvent("launch", ParamBuilder.buildDeviceParams(application));

                    // Online time left over from the previous run is read and then reset. It is
                    // reported only when its duration is non-zero, so a session already reported
                    // at logout is not sent twice.
                    OnlineTimeInfo onlineTimeInfo = OnlineTimeTracker.getInstance().getOnlineTimeInfo();
                    OnlineTimeTracker.getInstance().reset();
                    if (onlineTimeInfo.getDuration() != 0) {
                        LogUtils.d("上次的在线时长为：" + onlineTimeInfo.getDuration() + " 秒");
                        AnalyticsFacade.logSdkEvent("online_time", ParamBuilder.buildOnlineTimeParams(onlineTimeInfo));
                    } else {
                        LogUtils.d("上次退出游戏前，已上报在线时长");
                    }
                }
            });
            // 更新安全提供程序
            try {
                // Updates the Google Play security provider. Both failure kinds are only printed,
                // so onAppCreate continues even without Play services.
                ProviderInstaller.installIfNeeded(application);
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            }
        } else {
            LogUtils.d("不是主进程，不执行onAppCreate");
        }
    }

    private static void configureSentry(Application application, SentryAndroidOptions options) {
        // Every event passes through setSentryEnvironment before it is sent; because the event is
        // returned rather than null, nothing is dropped.
        options.setBeforeSend((event, o) -> setSentryEnvironment(application, event, o));
    }

    private static SentryEvent setSentryEnvironment(Application application, SentryEvent event, Object object) {
        event.setEnvironment(application.getPackageName());
        return event;
    }


    /**
     * 初始化SDK
     *
     * @param mainActivity 游戏的MainActivity
     * @param gameKey      网关分配的游戏key
     * @param sdkInitCallback 用以监听初始化的状态
     */
    public void init(final Activity mainActivity, String gameKey, SdkInitCallback sdkInitCallback) {
        // Shortcut with no game id; the four-argument version then leaves the stored game id
        // unchanged.
        init(mainActivity, null, gameKey, sdkInitCallback);
    }

    /**
     * 初始化SDK
     *
     * @param mainActivity 游戏的MainActivity
     * @param gameId       游戏ID
     * @param gameKey      网关分配的游戏key
     * @param sdkInitCallback 用以监听初始化的状态
     */
    public void init(final Activity mainActivity, String gameId, String gameKey, SdkInitCallback sdkInitCallback) {
        // A missing callback is the only case that throws, since there would be no other way to
        // report failure.
        if (sdkInitCallback == null) {
            LogUtils.e("初始化失败：必须设置初始化回调");
            throw new IllegalArgumentException("SdkInitCallback can not be null!");
        }

        // The checks run in a fixed order: empty key, then already initialised, then null
        // activity. A repeated init with an empty key therefore reports PARAM_ERROR, not
        // HAS_INIT_ERROR.
        if (TextUtils.isEmpty(gameKey)) {
            LogUtils.e("初始化失败：GameKey不能为空！");
            sdkInitCallback.onFailure(SDK_CALLBACK_CODES.PARAM_ERROR, "Game Key can not be null!");
            return;
        }

        if (initialized) {
            LogUtils.e("初始化失败：不需要多次初始化！");
            sdkInitCallback.onFailure(SDK_CALLBACK_CODES.HAS_INIT_ERROR, "Has already initialize SDK!");
            return;
        }

        if (mainActivity == null) {
            sdkInitCallback.onFailure(SDK_CALLBACK_CODES.PARAM_ERROR, "Game MainActivity can not be null!");
            return;
        }

        currentActivity = mainActivity;

        // The game id is optional. When it is given, it is stored and added as a common analytics
        // parameter "gameid".
        if (!TextUtils.isEmpty(gameId)) {
            GameConfig.getInstance().setGameId(gameId);
            AnalyticsFacade.setCommonParam("gameid", GameConfig.getInstance().getGameId());
        }

        // The game key is stored through setAccountId on GameConfig.
        GameConfig.getInstance().setAccountId(gameKey);
        // AIHelp is started before the asynchronous SDK init, so support screens can become
        // available even if init later fails.
        initAiHelp(mainActivity);

        SdkInitializer sdkInitializer = new SdkInitializer();
        sdkInitializer.initialize(mainActivity, new SdkInitializer.InitCallback() {
            @Override
            public void onSuccess(HashMap<String, Object> initConfig) {

                // The login mode comes from the map returned by SdkInitializer under "login_mode"
                // and is cast directly to LoginMode.
                LoginMode loginMode = (LoginMode) initConfig.get("login_mode");
                accountManager = new LoginManager(mainActivity);
                accountManager.setLoginMode(loginMode);

                paymentManager = new GooglePayManager(mainActivity);
                // Passes on a restore callback registered before init, so setRestoreOrderCallback
                // may be called in either order relative to init.
                paymentManager.setRestoreCallback(restoreOrderCallback);
                // Set only here, so a failed init leaves initialized false and init may be called
                // again.
                initialized = true;

                // Saved games are bound to the main activity before the game is told init
                // succeeded, so saved-games calls made from onSuccess find their activity.
                initSavedGames();

                sdkInitCallback.onSuccess();
            }

            @Override
            public void onFailure(int code, String msg) {
                sdkInitCallback.onFailure(code, msg);
            }
        });
    }

    /**
     * 游戏需要调用此方法 注册登出回调。
     *
     * @param logoutCallback 用以监听登出状态
     */
    public void setLogoutCallback(SdkLogoutCallback logoutCallback) {
        this.logoutCallback = logoutCallback;
    }

    /**
     * 游戏需要调用此方法 注册恢复订单的支付回调。
     *
     * @param callback 用以监听支付状态
     */
    public void setRestoreOrderCallback(SdkPaymentCallback callback) {
        // Kept on this object as well, so init can hand it to a payment manager created later.
        restoreOrderCallback = callback;
        if (paymentManager != null) {
            paymentManager.setRestoreCallback(callback);
        }
    }

    /**
     * 检查并恢复未完成订单。调用此方法前先调用
     * {@link #setRestoreOrderCallback(SdkPaymentCallback)}
     */
    public void checkAndRestoreUnfinishedOrder() {
        // A missing restore callback throws. A logged-out user gets failure 10011 through the
        // callback instead, and a missing init 10001.
        if (restoreOrderCallback == null) {
            // Thrown before the login check, so it fires even when no user is logged in.
            throw new IllegalStateException(
                    "RestoreOrderCallback is null, must use the OmniSdkApiManager.getInstance()" +
                            ".setRestoreOrderCallback to observe the order finished by restore");
        }

        if (SessionPrefs.getInstance().getCurrentUser() == null) {
            if (restoreOrderCallback != null) {
                restoreOrderCallback.onPaymentFailure(10011,
                        "需要先登录");
            }
        } else if (paymentManager == null) {
            restoreOrderCallback.onPaymentFailure(10001, "Please finish initSDK first!");
        } else {
            // Only reached with a logged-in user and a created payment manager; results arrive
            // through the restore callback, not a return value.
            paymentManager.finishPendingOrders();
        }
    }

    /**
     * 获取当前用户信息
     *
     * @return 当前用户信息
     */
    public User getUserInfo() {
        // Reads the session user from SessionPrefs; it is null after logout or exitSdk, or if no
        // user has been stored.
        return SessionPrefs.getInstance().getCurrentUser();
    }

    /**
     * 开启登录流程，该函数立即返回，登录过程为异步。
     *
     * @param loginCallback 用以监听登录状态
     */
    public void login(final SdkLoginCallback loginCallback) {
        if (loginCallback == null) {
            throw new IllegalArgumentException("SdkLoginCallback can not be null!");
        }

        // The pre_login event is logged before any check, so it is recorded even when the call
        // then fails for missing init or a login already in progress.
        AnalyticsFacade.logSdkEvent("pre_login");
        if (accountManager == null) {
            loginCallback.onFailure(SDK_CALLBACK_CODES.NO_INIT_ERROR, "Please finish initSDK first!");
            return;
        }

        if (loginInProgress) {
            loginCallback.onFailure(SDK_CALLBACK_CODES.LOGIN_FAIL, "登录进行中");
            return;
        }

        loginInProgress = true;
        // The wrapper sets the Sentry user to the account id on success and clears the in-progress
        // flag before passing the result on. It then starts online-time tracking for that account.
        accountManager.login(new SdkLoginCallback() {
            @Override
            public void onSuccess(User userInfo) {
                io.sentry.core.protocol.User accountUser = new io.sentry.core.protocol.User();
                accountUser.setId(userInfo.getAccountId());
                Sentry.setUser(accountUser);

                // Cleared before the caller's callback runs, so the caller can start another login
                // from inside onSuccess.
                loginInProgress = false;
                loginCallback.onSuccess(userInfo);
                OnlineTimeTracker.getInstance().startTracking(userInfo.getAccountId());

            }

            @Override
            public void onFailure(int code, String msg) {
                loginInProgress = false;
                loginCallback.onFailure(code, msg);
            }
        });

    }

    /**
     * 指定渠道登录
     *
     * @param channelType   渠道类型
     * @param loginCallback 登录回调， 登录结果
     */
    public void login(ChannelType channelType, final SdkLoginCallback loginCallback) {
        if (loginCallback == null) {
            throw new IllegalArgumentException("SdkLoginCallback can not be null!");
        }

        AnalyticsFacade.logSdkEvent("pre_login");
        if (accountManager == null) {
            loginCallback.onFailure(SDK_CALLBACK_CODES.NO_INIT_ERROR, "Please finish initSDK first!");
            return;
        }

        if (loginInProgress) {
            loginCallback.onFailure(SDK_CALLBACK_CODES.LOGIN_FAIL, "登录进行中");
            return;
        }

        loginInProgress = true;
        // Same flow as the default login, except the channel is chosen by the caller and no Sentry
        // user is set here.
        accountManager.loginWithChannel(channelType, new SdkLoginCallback() {
            @Override
            public void onSuccess(User userInfo) {
                loginInProgress = false;
                loginCallback.onSuccess(userInfo);

                OnlineTimeTracker.getInstance().startTracking(userInfo.getAccountId());
            }

            @Override
            public void onFailure(int code, String msg) {
                loginInProgress = false;
                loginCallback.onFailure(code, msg);
            }
        });
    }

    /**
     * 登出
     */
    public void logout() {
        LogUtils.d("logout,清空登录缓存");

        // Tracking is stopped before the info is read, so the duration covers the session up to
        // this moment; the reset afterwards stops the next launch from reporting it again.
        OnlineTimeTracker.getInstance().stopTracking();
        OnlineTimeInfo onlineTimeInfo = OnlineTimeTracker.getInstance().getOnlineTimeInfo();
        OnlineTimeTracker.getInstance().reset();

        LogUtils.d("该用户调用了logout接口，本次的时长为：" + onlineTimeInfo + " 秒");
        // The session's online time is sent as the logout event, with the extra true flag passed
        // to logSdkEvent.
        AnalyticsFacade.logSdkEvent("logout", ParamBuilder.buildOnlineTimeParams(onlineTimeInfo), true);

        // Clears the stored session: last channel becomes -1, token becomes empty and user becomes
        // null. getUserInfo then returns null, and order restore reports 10011.
        SessionPrefs.getInstance().setLastLoginChannelId(-1);
        SessionPrefs.getInstance().setToken("");
        SessionPrefs.getInstance().setCurrentUser(null);
        if (null != accountManager) {
            accountManager.clearChannelCallbacks();
        }
        // The game's logout callback runs last, after the session has been cleared.
        if (logoutCallback != null) {
            logoutCallback.onLogout();
        } else {
            LogUtils.e("SdkLogoutCallback is null!");
        }
    }

    /**
     * 获取商品信息
     *
     * @param productIds   商品ID
     * @param infoCallback 结果回调
     */
    public void queryProductInfo(int[] productIds, OnQueryProductInfoCallback infoCallback) {
        // A null callback is only logged and the query is skipped; unlike pay and login, it does
        // not throw.
        if (infoCallback == null) {
            LogUtils.e("callback is null!");
        } else {
            if (paymentManager == null) {
                infoCallback.onFailure(SDK_CALLBACK_CODES.NO_INIT_ERROR, "Please finish initSDK first!");
                return;
            }

            paymentManager.queryProductInfo(productIds, infoCallback);
        }
    }

    /**
     * Pay using google play.
     */
    public void pay(PaymentParams paymentParams, SdkPaymentCallback paymentCallback) {
        // Null arguments throw; a missing init is reported through the callback with code 10001.
        if (paymentParams == null) {
            throw new IllegalArgumentException("PaymentParams can not be null!");
        }

        if (paymentCallback == null) {
            throw new IllegalArgumentException("SdkPaymentCallback can not be null!");
        }

        if (paymentManager == null) {
            paymentCallback.onPaymentFailure(10001, "Please finish initSDK first!");
            return;
        }

        paymentManager.pay(paymentParams, paymentCallback);
    }

    /**
     * 显示个人中心
     */
    public void showPersonalCenter() {
        // Creates the link manager on first use; the dialog is shown on the activity stored by
        // init.
        if (personalCenterManager == null) {
            personalCenterManager = new AccountLinkManager();
        }
        personalCenterManager.showLinkDialog(currentActivity);
    }

    /**
     * 显示个人中心并直接显示要绑定的渠道
     */
    public void showPersonalCenterAndLinkChannel(ChannelType bindChannelType) {
        // Same lazy creation as showPersonalCenter, but the dialog opens directly on the given
        // channel to link.
        if (personalCenterManager == null) {
            personalCenterManager = new AccountLinkManager();
        }
        personalCenterManager.showLinkDialogForChannel(currentActivity, bindChannelType);
    }

    /**
     * Listeners may be set before the dialog is ever shown because the manager is created here if
     * needed.
     */
    public void setLinkChannelListener(OnLinkChannelListener listener) {
        if (personalCenterManager == null) {
            personalCenterManager = new AccountLinkManager();
        }
        personalCenterManager.setLinkChannelListener(listener);
    }

    public void setOnSwitchAccountListener(OnSwitchAccountListener listener) {
        if (personalCenterManager == null) {
            personalCenterManager = new AccountLinkManager();
        }
        personalCenterManager.setSwitchAccountListener(listener);
    }

    public void shareImage(Bitmap bitmap, String type) {
        // Shares through the activity stored by init; type is passed to ShareManager as given.
        ShareManager.shareImage(currentActivity, bitmap, type);
    }

    public void shareText(String shareContent, String type) {
        ShareManager.shareText(currentActivity, shareContent, type);
    }

    /**
     * 查询Facebook好友列表.
     *
     * @param limit              每页好友数, 负数时为10
     * @param pageAfter          从此游标开始查询, 即上一页 onResult 的 after; 首页传null
     * @param queryFriendsCallback    用以接收查询到的好友列表或者错误消息
     */
    public void queryFacebookFriends(int limit, String pageAfter, SdkQueryFacebookFriendsCallback
            queryFriendsCallback) {
        // A null callback throws. A missing init is reported as NO_INIT_ERROR, and limit and
        // cursor are passed on unchanged.
        if (queryFriendsCallback == null) {
            throw new IllegalArgumentException("SdkQueryFacebookFriendsCallback can not be null!");
        }

        if (accountManager == null) {
            queryFriendsCallback.onFailure(SDK_CALLBACK_CODES.NO_INIT_ERROR, "Please finish initSDK first!");
            return;
        }

        accountManager.queryFacebookFriends(limit, pageAfter, queryFriendsCallback);
    }

    /**
     * 退出SDK，请游戏在退出时注意调用此接口
     */
    public void exitSdk() {
        LogUtils.d("exitSdk");
        // Needs currentActivity, so it relies on init having stored an activity. Unregistering
        // stops the foreground and background tracking done by the lifecycle hooks.
        currentActivity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        SessionPrefs.getInstance().clear();

        // Resetting both flags lets init and login run again after exit.
        initialized = false;
        loginInProgress = false;

        // Each manager is released and set to null, so calls made after exit report
        // not-initialised rather than using a released object.
        if (accountManager != null) {
            accountManager.release();
            accountManager = null;
        }

        if (paymentManager != null) {
            paymentManager.destroy();
            paymentManager = null;
        }

        if (personalCenterManager != null) {
            personalCenterManager.destroyLinkDialog();
            personalCenterManager = null;
        }

        OnlineTimeTracker.getInstance().release();
    }

    public GameLanguage getGameLanguage() {
        // Reads the language from SessionPrefs.
        return SessionPrefs.getInstance().getLanguage();
    }


    /**
     * 游戏自定义 BI打点 回调
     *
     * @param event 事件名
     * @param eventParams 参数
     *
     */
    public void biLogGame(String event,  Map<String, Object> eventParams) {
        // Game events go through AnalyticsFacade with false as the third argument; the
        // one-argument overload passes null parameters.
        AnalyticsFacade.logGameEvent(event, eventParams, false);
    }


    /**
     * 游戏自定义 BI打点 回调
     *
     * @param event 事件名
     *
     */
    public void biLogGame(String event) {
        biLogGame(event, null);
    }

    /**
     * Runs only when GameConfig holds an AIHelp config. aiHelpInitialized becomes true only once
     * AIHelp's own initialised callback fires, not when init returns.
     */
    private void initAiHelp(Activity context) {
        AiHelpConfig aiHelpConfig = GameConfig.getInstance().getAiHelpConfig();
        if (aiHelpConfig != null) {
            LogUtils.i("有接入AIHelp，初始化AIHelp");
            ELvaChatServiceSdk.setOnInitializedCallback(new ELvaChatServiceSdk.OnInitializationCallback() {
                @Override
                public void onInitialized() {
                    //回调初始化完成
                    aiHelpInitialized = true;
                }
            });

            ELvaChatServiceSdk.init(context, aiHelpConfig.getAppId(), aiHelpConfig.getAppKey(), aiHelpConfig.getDomain());//初始化sdk
        }
    }

    /**
     * Wraps caller metadata under "elva-custom-metadata" and adds non-empty tags under "elva-tags"
     * inside it. For example, tags ["vip"] with null metadata give {"elva-custom-metadata":
     * {"elva-tags": ["vip"]}}. A metadata map passed in is changed in place.
     */
    private HashMap<String, Object> buildFaqParams(ArrayList<String> tags, Map<String,Object> customMetadata) {
        if (customMetadata == null) {
            customMetadata = new HashMap<>();
        }

        if (tags != null && tags.isEmpty() == false) {
            LogUtils.d("showFAQs有传tags，传给AIHelp");
            customMetadata.put("elva-tags", tags);
        }

        HashMap<String, Object> params = new HashMap<>();
        params.put("elva-custom-metadata", customMetadata);
        return params;
    }

    /**
     * 打开AIHelp的FAQ界面
     *
     * @param sectionId 栏目ID
     * @param breadcrumbTitle 面包屑标题
     * @param tags 标签.无标签则传null或者空数组
     * @param customMetadata field-value键值对.没有此信息请传null
     */
    public void showFAQs(String sectionId, String breadcrumbTitle, ArrayList<String> tags, Map<String,Object> customMetadata) {
        // Until AIHelp reports it is initialised, or when no AIHelp config exists, the call is
        // only logged and nothing opens.
        if (aiHelpInitialized == false) {
            LogUtils.e("请先初始化AIHelp");
            return;
        }

        ELvaChatServiceSdk.showFAQs(sectionId, breadcrumbTitle, buildFaqParams(tags, customMetadata));
    }

    /**
     * 打开AIHelp的会话界面
     *
     * @param userName 用户名
     * @param conversationTitle 新会话标题
     * @param conversationDescribe 对新会话的描述
     * @param tags 标签.无标签则传null或者空数组
     * @param customMetadata field-value键值对.没有此信息请传null
     */
    public void showConversation(String userName, String conversationTitle, String conversationDescribe, ArrayList<String> tags, Map<String,Object> customMetadata) {
        if (aiHelpInitialized == false) {
            LogUtils.e("请先初始化AIHelp");
            return;
        }

        // The user name is set on AIHelp before the conversation screen opens, so the new
        // conversation carries it.
        ELvaChatServiceSdk.setUserName(userName);
        ELvaChatServiceSdk.showConversation(conversationTitle, conversationDescribe, buildFaqParams(tags, customMetadata));
    }


    /**
     * Reports -1 before init. Otherwise it reports the stored age rating's type after the check,
     * or -1 if none is stored; the isValidType flag itself is not used.
     */
    public void checkAgeGate(OnCheckAgeGateCallback onCheckAgeGateCallback) {
        if (!initialized) {
            LogUtils.e("Please init first.");
            onCheckAgeGateCallback.onResult(-1);
            return;
        }
        AgeVerifier.checkAgeGate(currentActivity, new AgeVerifier.AgeCallback() {
            @Override
            public void onAgeChecked(boolean isValidType) {
                AgeRating ageRating = SessionPrefs.getInstance().getAgeInfo();
                onCheckAgeGateCallback.onResult(ageRating == null ? -1 : ageRating.getType());
            }
        });
    }

    /**
     * Created lazily either by initSavedGames or by setting a conflict listener; the activity is
     * attached only by initSavedGames during init.
     */
    private SavedGamesManager savedGamesManager;

    private void initSavedGames() {
        if (savedGamesManager == null) {
            savedGamesManager = new SavedGamesManager();
        }

        savedGamesManager.setActivity(currentActivity);
    }

    /**
     * Lets the conflict listener be registered before init by creating the manager early; init
     * later attaches the activity to that same manager.
     */
    public void setSavedGamesDataConflictListener(OnConflictListener onConflictListener) {
        if (savedGamesManager == null) {
            savedGamesManager = new SavedGamesManager();
        }

        savedGamesManager.setConflictListener(onConflictListener);
    }

    /**
     * The initialized check ensures initSavedGames has run, so savedGamesManager is non-null here.
     * Content is saved as bytes in the platform default charset under the fixed name "SavedGames".
     */
    public void saveGamesData(String content, OnSaveDataListener onSaveDataListener) {
        if (!initialized) {
            onSaveDataListener.onFailure(SDK_CALLBACK_CODES.NO_INIT_ERROR, "请先初始化");
            return;
        }

        savedGamesManager.saveData(content.getBytes(), "SavedGames", onSaveDataListener);
    }

    public void loadGamesData(OnLoadDataListener onLoadDataListener) {
        if (!initialized) {
            onLoadDataListener.onFailure(SDK_CALLBACK_CODES.NO_INIT_ERROR, "请先初始化");
            return;
        }
        // Loads through the same manager and save name setup; results come only through the
        // listener.
        savedGamesManager.loadData(onLoadDataListener);
    }

    public void handleGamesDataConflict(String originalSnapshotID, Snapshot originalSnapshot, OnHandleConflictListener onHandleConflictListener) {
        if (!initialized) {
            onHandleConflictListener.onFailure("请先初始化");
            return;
        }
        // Passes the conflicting snapshot and its id straight to the manager; the result arrives
        // through the listener.
        savedGamesManager.resolveConflict(originalSnapshotID, originalSnapshot, onHandleConflictListener);
    }


    public void openWeb(Activity context, String url, boolean isHideBottomBar, OnOpenWebListener onOpenWebListener) {
        // The dialog is made non-cancelable and shown before the URL is loaded; it is closed
        // through the web listener or the dialog's own controls, not by the back key.
        WebDialog webDialog = new WebDialog(context);
        webDialog.setWebListener(onOpenWebListener);
        webDialog.setBottomBarHidden(isHideBottomBar);
        webDialog.setCancelable(false);
        webDialog.show();
        webDialog.loadUrl(url);
    }

    public String getSdkVersion() {
        return "1.1.1";
    }
}
