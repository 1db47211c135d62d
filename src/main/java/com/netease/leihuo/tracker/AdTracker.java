/*
 * Static facade that forwards every call to the singleton
 * `com.netease.leihuo.tracker.ad2.AdTracker` instance or to `AdPreloader`. `init` checks its
 * arguments and opens the local SQLite data source. It then sends an app id check and hands the
 * singleton, the listener and all init arguments to `InitCallback`. The register, login,
 * createRole, update and logout calls return early unless the singleton's `enabled` flag is true.
 * They hash account, user and role values with MD5 and enqueue a numbered event on the shared
 * reporter. Settings are stored as strings through `ConfigDao`, including the login time that
 * `logout` reads back. The ad calls either show a cached ad by name or, on request, fetch one over
 * the network.
 */
package com.netease.leihuo.tracker;

import android.app.Activity;
import android.content.Context;

import com.netease.leihuo.tracker.ad.AdPreloader;
import com.netease.leihuo.tracker.ad.EventParamBuilder;
import com.netease.leihuo.tracker.ad.LocationHelper;
import com.netease.leihuo.tracker.ad2.AdRequestCallback;
import com.netease.leihuo.tracker.ad2.InitCallback;
import com.netease.leihuo.tracker.constants.CurrencyUnit;
import com.netease.leihuo.tracker.constants.PayType;
import com.netease.leihuo.tracker.database.AdOfflineTable;
import com.netease.leihuo.tracker.database.ConfigDao;
import com.netease.leihuo.tracker.database.ConfigTable;
import com.netease.leihuo.tracker.database.DatabaseManager;
import com.netease.leihuo.tracker.database.EventTable;
import com.netease.leihuo.tracker.database.ImageCacheTable;
import com.netease.leihuo.tracker.database.TrackerSettings;
import com.netease.leihuo.tracker.meta.DeviceInfo;
import com.netease.leihuo.tracker.request.AppIdCheckRequest;
import com.netease.leihuo.tracker.request.GetAdRequest;
import com.netease.leihuo.tracker.sql.SQLiteDataSource;
import com.netease.leihuo.tracker.sql.Table;
import com.netease.leihuo.tracker.util.Md5Util;
import com.netease.leihuo.tracker.view.Ad;

import java.util.HashMap;
import java.util.Map;

/**
 * 数据统计入口类.<br/>
 * <b>使用步骤</b><br/>
 * <li>调用{@link #init(Context, String, String)}或{@link #init(Context, String, String, InitializeListener)}入口来初始化数据上报功能</li>
 * <li>通过{@link #register(String, String, String)}, {@link #login(String, String, String)}等接口来上报业务相关的数据</li>
 *
 */
public class AdTracker {

    /**
     * 初始化接口<br/>
     * 这个接口必须调用，它是数据统计的入口
     *
     * @param context
     * @param appId
     * @param channel
     */
    public static void init(Context context, String appId, String channel) {
        // All four init overloads end in the five-argument version; this one passes an empty
        // server id and a null listener.
        init("", context, appId, channel, null);
    }

    /**
     * 初始化接口<br/>
     * 这个接口必须调用，它是数据统计的入口
     *
     * @param context
     * @param appId
     * @param channel
     * @param listener
     */
    public static void init(Context context, String appId, String channel, InitializeListener listener) {
        init("", context, appId, channel, listener);
    }

    /**
     * 初始化接口<br/>
     * 这个接口必须调用，它是数据统计的入口
     *
     * @param serverId
     * @param context
     * @param appId
     * @param channel
     */
    public static void init(String serverId, Context context, String appId, String channel) {
        init(serverId, context, appId, channel, null);
    }

    /**
     * 初始化接口<br/>
     * 这个接口必须调用，它是数据统计的入口
     *
     * @param serverId
     * @param context
     * @param appId
     * @param channel
     * @param callback
     */
    public static void init(String serverId, Context context, String appId, String channel, InitializeListener callback) {
        // The singleton is fetched before the argument checks so it can be passed into
        // `InitCallback` below.
        com.netease.leihuo.tracker.ad2.AdTracker adTracker = com.netease.leihuo.tracker.ad2.AdTracker.getInstance();
        if (context == null) {
            throw new IllegalArgumentException("context can not be null");
        }
        if (appId == null || appId.length() == 0) {
            throw new IllegalArgumentException("app id can not be null");
        }

        // 打开本地数据库
        DatabaseManager databaseManager = DatabaseManager.getInstance();
        // The data source gets the application context, while `InitCallback` still receives the
        // context the caller passed in.
        Context applicationContext = context.getApplicationContext();
        // Every init call replaces the data source, closing the one an earlier call opened. The
        // database is opened before the app id check is sent, which is required because the later
        // calls rely on it through ConfigDao and the reporter.
        if (databaseManager.helper != null) {
            databaseManager.helper.database.close();
        }
        // The database file is named `ux_tracker.db` and is built with four tables: events,
        // config, offline ads and cached images.
        databaseManager.helper = new SQLiteDataSource(applicationContext, "ux_tracker.db",
                new Table[]{new EventTable(), new ConfigTable(), new AdOfflineTable(), new ImageCacheTable()});

        // The app id check is only sent here; whatever happens with its result is left to
        // `InitCallback`, which holds the singleton and every init argument.
        new AppIdCheckRequest(appId, new InitCallback(adTracker, callback, context, serverId, appId, channel)).execute();
    }

    /**
     * 上报用户账号注册信息
     *
     * @param serverId 区服id
     * @param account  玩家账号
     * @param userId   用户id
     */
    public static void register(String serverId, String account, String userId) {
        com.netease.leihuo.tracker.ad2.AdTracker adTracker = com.netease.leihuo.tracker.ad2.AdTracker.getInstance();

        // While disabled the event is dropped, not queued, so calls made before the singleton is
        // enabled are never reported.
        if (!adTracker.enabled) {
            return;
        }

        Map<String, Object> params = new HashMap<>();
        com.netease.leihuo.tracker.ad2.AdTracker.putParam(params, "server", serverId);
        // Account and user id are sent only as MD5 hashes, never in plain text.
        com.netease.leihuo.tracker.ad2.AdTracker.putParam(params, "account", Md5Util.md5(account));
        com.netease.leihuo.tracker.ad2.AdTracker.putParam(params, "user_id", Md5Util.md5(userId));
        // Event codes in this class are "2" Register, "3" Login, "5" CreateRole, "6" Update and
        // "7" Logout; the code and name are passed together to the reporter.
        adTracker.reporter.enqueue("2", "Register", params);
    }

    /**
     * 上报用户登录信息
     *
     * @param serverId 区服id
     * @param account  玩家账号
     * @param userId   用户id
     */
    public static void login(String serverId, String account, String userId) {
        com.netease.leihuo.tracker.ad2.AdTracker adTracker = com.netease.leihuo.tracker.ad2.AdTracker.getInstance();

        if (!adTracker.enabled) {
            return;
        }

        // 记录本次登录时间，用来计算登出时的时长
        ConfigDao.putValue("key_last_login", String.valueOf(System.currentTimeMillis()));

        Map<String, Object> params = new HashMap<>();
        com.netease.leihuo.tracker.ad2.AdTracker.putParam(params, "server", serverId);
        com.netease.leihuo.tracker.ad2.AdTracker.putParam(params, "account", Md5Util.md5(account));
        com.netease.leihuo.tracker.ad2.AdTracker.putParam(params, "user_id", Md5Util.md5(userId));
        // The login time written above stays in the config table, so every later `logout` measures
        // from the most recent `login`.
        adTracker.reporter.enqueue("3", "Login", params);
    }

    /**
     * 上报支付订单
     *
     * @param orderId   订单Id
     * @param productId 物品Id
     * @param userId    角色Id
     * @param serverId  区服Id
     * @param amount    实付金额，单位为{@code unit}
     * @param unit      货币单位
     * @param payType   支付渠道
     */
    public static void pay(String orderId, String productId, String userId, String serverId, double amount, CurrencyUnit unit, PayType payType) {
        com.netease.leihuo.tracker.ad2.AdTracker adTracker = com.netease.leihuo.tracker.ad2.AdTracker.getInstance();
        // The enum overload rejects null enums, converts the currency to its enum name and the pay
        // type to its int code, then uses the same `reportPayment` as the string overload.
        if (unit == null) {
            throw new IllegalArgumentException("currency unit can not be null");
        }
        if (payType == null) {
            throw new IllegalArgumentException("pay type ca not be null");
        }
        adTracker.reportPayment(orderId, productId, userId, serverId, amount, unit.name(), payType.getType());
    }

    /**
     * 上报支付订单
     *
     * @param orderId      订单Id
     * @param productId    物品Id
     * @param userId       角色Id
     * @param serverId     区服Id
     * @param amount       实付金额，单位为{@code currencyUnit}
     * @param currencyUnit 货币单位
     * @param payType      支付渠道
     */
    public static void pay(String orderId, String productId, String userId, String serverId, double amount, String currencyUnit, int payType) {
        com.netease.leihuo.tracker.ad2.AdTracker adTracker = com.netease.leihuo.tracker.ad2.AdTracker.getInstance();
        // This overload does no enabled or null check of its own; the string and int go straight
        // to `reportPayment`.
        adTracker.reportPayment(orderId, productId, userId, serverId, amount, currencyUnit, payType);
    }

    /**
     * 上报用户角色创建数据
     *
     * @param serverId 区服id
     * @param account  玩家账号
     * @param userId   用户id
     * @param roleName 玩家昵称
     */
    public static void createRole(String serverId, String account, String userId, String roleName) {
        com.netease.leihuo.tracker.ad2.AdTracker adTracker = com.netease.leihuo.tracker.ad2.AdTracker.getInstance();

        if (!adTracker.enabled) {
            return;
        }

        Map<String, Object> params = new HashMap<>();
        com.netease.leihuo.tracker.ad2.AdTracker.putParam(params, "server", serverId);
        com.netease.leihuo.tracker.ad2.AdTracker.putParam(params, "account", Md5Util.md5(account));
        com.netease.leihuo.tracker.ad2.AdTracker.putParam(params, "user_id", Md5Util.md5(userId));
        // Unlike the other events, the role name is hashed here as well.
        com.netease.leihuo.tracker.ad2.AdTracker.putParam(params, "role_name", Md5Util.md5(roleName));

        adTracker.reporter.enqueue("5", "CreateRole", params);
    }

    /**
     * 上报升级信息
     */
    public static void update() {
        com.netease.leihuo.tracker.ad2.AdTracker adTracker = com.netease.leihuo.tracker.ad2.AdTracker.getInstance();

        if (!adTracker.enabled) {
            return;
        }

        // The Update event carries no parameters, so null is passed in place of a map.
        adTracker.reporter.enqueue("6", "Update", null);
    }

    /**
     * 上报用户登出信息
     *
     * @param serverId 区服id
     * @param account  玩家账号
     * @param userId   用户id
     * @param level    角色等级
     */
    public static void logout(String serverId, String account, String userId, int level) {
        com.netease.leihuo.tracker.ad2.AdTracker adTracker = com.netease.leihuo.tracker.ad2.AdTracker.getInstance();

        if (!adTracker.enabled) {
            return;
        }

        Map<String, Object> params = new HashMap<>();
        com.netease.leihuo.tracker.ad2.AdTracker.putParam(params, "server", serverId);
        com.netease.leihuo.tracker.ad2.AdTracker.putParam(params, "account", Md5Util.md5(account));
        com.netease.leihuo.tracker.ad2.AdTracker.putParam(params, "user_id", Md5Util.md5(userId));
        // The level is stored as a plain int and is not hashed.
        com.netease.leihuo.tracker.ad2.AdTracker.putParam(params, "lv", level);

        // 计算本次游戏时长
        long lastLogin = TrackerSettings.parseLong(ConfigDao.getValue("key_last_login"));
        long onlineTime = System.currentTimeMillis() - lastLogin;

        // `online_time` is logout time minus stored login time in ms. For example, a login at
        // 1,000,000 and a logout at 1,600,000 give 600000. When the parsed login time is 0 or the
        // difference is not positive, -1 is sent instead.
        params.put("online_time", lastLogin != 0L && onlineTime > 0L ? (Object) onlineTime : Integer.valueOf(-1));

        adTracker.reporter.enqueue("7", "Logout", params);
    }

    /**
     * 发送数据
     */
    public static void upload() {
        com.netease.leihuo.tracker.ad2.AdTracker adTracker = com.netease.leihuo.tracker.ad2.AdTracker.getInstance();

        if (!adTracker.enabled) {
            return;
        }

        // Nothing is sent here. The call only zeroes `uploader.lastUploadTime`, so the time since
        // the last upload reads as very large, which is the value `getLastInterval` measures from.
        adTracker.uploader.lastUploadTime = 0L;
    }

    /**
     * 设置数据发送时间间隔
     *
     * @param interval in seconds
     */
    public static void setUploadInterval(int interval) {
        if (!com.netease.leihuo.tracker.ad2.AdTracker.getInstance().enabled) {
            return;
        }
        // 最小间隔为5秒
        if (interval < 5) {
            ConfigDao.putValue("upload_interval", "5000");
        } else {
            ConfigDao.putValue("upload_interval", String.valueOf(interval * 1000));
        }
    }

    /**
     * 获取上次数据发送时间离现在多少秒.
     *
     * @return 上次数据发送距现在时间差，单位秒
     */
    public static int getLastInterval() {
        if (!com.netease.leihuo.tracker.ad2.AdTracker.getInstance().enabled) {
            return 0;
        }
        // Whole seconds since the uploader last sent; counted from 1970 while nothing has been sent
        // since start or upload(). Returns 0 while disabled.
        return (int) ((System.currentTimeMillis() - com.netease.leihuo.tracker.ad2.AdTracker.getInstance().uploader.lastUploadTime) / 1000L);
    }

    /**
     * 设置用户的GDPR状态
     *
     * @param gdpr GDPR状态
     */
    public static void setGDPR(boolean gdpr) {
        if (!com.netease.leihuo.tracker.ad2.AdTracker.getInstance().enabled) {
            return;
        }
        // Stored as "true" or "false" under `key_gdpr`; `isGDPR` reads it back through
        // `TrackerSettings`.
        ConfigDao.putValue("key_gdpr", Boolean.toString(gdpr));
    }

    /**
     * 获取用户的GDPR状态
     *
     * @return GDPR状态
     */
    public static boolean isGDPR() {
        if (!com.netease.leihuo.tracker.ad2.AdTracker.getInstance().enabled) {
            // While disabled the GDPR flag reads false, whatever was stored before.
            return false;
        }
        return TrackerSettings.isGdpr();
    }

    /**
     * 设置是否成人
     *
     * @param adult true 成人，false 未成年人
     */
    public static void setAdult(boolean adult) {
        if (!com.netease.leihuo.tracker.ad2.AdTracker.getInstance().enabled) {
            return;
        }
        ConfigDao.putValue("key_adult", Boolean.toString(adult));
    }

    /**
     * 判断是是否为成人
     *
     * @return 是成人返回true，否则返回false.
     */
    public static boolean isAdult() {
        if (!com.netease.leihuo.tracker.ad2.AdTracker.getInstance().enabled) {
            // While disabled this reports adult (true), the opposite default from `isGDPR`.
            return true;
        }
        return TrackerSettings.isAdult();
    }

    /**
     * 释放资源
     */
    public static void destroy() {
        com.netease.leihuo.tracker.ad2.AdTracker adTracker = com.netease.leihuo.tracker.ad2.AdTracker.getInstance();

        // The order is: close the database, drop its reference, stop the reporter, uploader and
        // instant-uploader threads, then shut down the shared executor. Any exception ends the
        // sequence silently, so the remaining steps are skipped. No enabled check guards this
        // method.
        try {
            DatabaseManager databaseManager = DatabaseManager.getInstance();
            if (databaseManager.helper != null) {
                SQLiteDataSource dataSource = databaseManager.helper;
                dataSource.database.close();
                dataSource.database.releaseReference();
            }
            adTracker.reporter.stopThread();
            adTracker.uploader.stopThread();
            adTracker.instantUploader.stopThread();

            com.netease.leihuo.tracker.ad2.AdTracker.EXECUTOR.shutdown();

        } catch (Exception ignored) {
        }
    }

    /**
     * Preloading is handed straight to `AdPreloader`, which receives the `autoShow` flag and the
     * callback.
     */
    public static void preload(Context context, String name, boolean autoShow, PreloadCallback callback) {
        AdPreloader.loadAd(context, name, autoShow, callback);
    }

    public static void showFullAdView(Activity activity, String name, TrackerCallback callback) {
        // Defaults to preloaded=true, so this overload only ever shows a cached ad and never sends
        // a request.
        showFullAdView(activity, name, true, callback);
    }

    public static void showFullAdView(Activity activity, String name, boolean preloaded, TrackerCallback callback) {
        com.netease.leihuo.tracker.ad2.AdTracker adTracker = com.netease.leihuo.tracker.ad2.AdTracker.getInstance();

        // A cached ad found under this name is shown at once, whatever `preloaded` says.
        Ad ad = AdPreloader.getOfflineAd(name);
        if (ad != null) {
            com.netease.leihuo.tracker.ad2.AdTracker.showAd(activity, name, ad, callback);
        } else {
            if (preloaded) {
                // With no cached ad and `preloaded` true, the caller is told through `loadFailed`
                // and no request is made.
                callback.loadFailed("no cached ad data");
            } else {
                // Otherwise device info is built from the application context and an ad is
                // requested by name. `AdRequestCallback` gets the activity and caller callback
                // needed to show the result.
                DeviceInfo deviceInfo = EventParamBuilder.getDeviceInfo(activity.getApplicationContext());
                new GetAdRequest(name, deviceInfo, new AdRequestCallback(adTracker, name, activity, callback)).execute();
            }
        }
    }

    /**
     * Cache removal and the loaded check are handled entirely by `AdPreloader`, either for all ads
     * or for one name.
     */
    public static void deleteCache() {
        AdPreloader.clearAllOffline();
    }

    public static void deleteCache(String name) {
        AdPreloader.deleteAd(name);
    }

    public static boolean isLoaded(String name) {
        return AdPreloader.isPreloaded(name);
    }

}
