/*
 * Counts online time in 5-second steps while tracking runs and keeps the total and the account id
 * in SpUtils storage, so the count carries over a stop and a later start until reset clears it.
 * init must be called first; startTracking stores the account and schedules the tick on a
 * single-thread executor, stopTracking cancels it, and release also shuts the executor down.
 */
package com.wellevex.nosdk.analytics;

import android.content.Context;

import com.wellevex.common.utils.LogUtils;
import com.wellevex.common.utils.SpUtils;
import com.wellevex.nosdk.bean.OnlineTimeInfo;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class OnlineTimeTracker {
    private static OnlineTimeTracker instance;
    private Context appContext;
    private ScheduledExecutorService scheduler;
    private ScheduledFuture scheduledTask;

    public static OnlineTimeTracker getInstance() {
        if (instance == null) {
            synchronized (OnlineTimeTracker.class) {
                if (instance == null) {
                    instance = new OnlineTimeTracker();
                }
            }
        }
        return instance;
    }

    private OnlineTimeTracker() {
    }

    public void init(Context context){
        // Holds the application context so the singleton keeps no Activity alive.
        this.appContext = context.getApplicationContext();
    }

    private final Runnable onlineTimeRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs only on the single scheduler thread. Each tick adds 5, matching the 5-second
            // period: 12 ticks add 60. It holds the tracker's lock so reset cannot fall between
            // the read and the write.
            synchronized (OnlineTimeTracker.this) {
                int oldOnlineTime = SpUtils.getInt(appContext, "app_online_time");
                int onlineTime = oldOnlineTime + 5;
                SpUtils.putInt(appContext, "app_online_time", onlineTime);
            }
        }
    };

    /**
     * 开始统计
     */
    public void startTracking(String sdkAccountId) {
        if (appContext == null){
            LogUtils.e("mAppContext is null");
            return;
        }
        // An active task makes this a no-op, and the new account id is then not stored; after
        // stopTracking the task is cancelled and tracking can start again.
        if (scheduledTask != null && !scheduledTask.isCancelled()) {
            LogUtils.d("时长统计心跳已经开始了");
            return;
        }

        SpUtils.putString(appContext, "app_online_account_id", sdkAccountId);

        // A shut-down executor cannot take new tasks, so after release a fresh one is created
        // here.
        if (scheduler == null || scheduler.isShutdown()){
            LogUtils.d("mScheduledExecutor is null or has been shutdown");
            scheduler = Executors.newSingleThreadScheduledExecutor();
        }
        // 每5秒计数一次时长
        LogUtils.d("时长统计心跳开始");
        // The first tick comes 5 seconds after start, so stopping earlier than that adds nothing.
        scheduledTask = scheduler.scheduleAtFixedRate(onlineTimeRunnable, 5, 5, TimeUnit.SECONDS);
    }

    /**
     * 停止或暂停统计
     */
    public void stopTracking() {
        if (scheduledTask != null && !scheduledTask.isCancelled()) {
            // cancel(true) may interrupt a tick in progress; the stored total is kept, so a later
            // start adds onto it.
            scheduledTask.cancel(true);
        }
    }

    /**
     * 重置
     */
    public synchronized void reset() {
        if (appContext == null){
            LogUtils.e("mAppContext is null");
            return;
        }
        SpUtils.putInt(appContext, "app_online_time", 0);
        SpUtils.putString(appContext, "app_online_account_id", "");
    }

    /**
     * 获取在线时长信息
     */
    public OnlineTimeInfo getOnlineTimeInfo(){
        if (appContext == null){
            LogUtils.e("mAppContext is null");
            // Without init an empty OnlineTimeInfo is returned instead of reading storage, so
            // callers never get null.
            return new OnlineTimeInfo();
        }
        String accountId = SpUtils.getString(appContext, "app_online_account_id");
        int time = SpUtils.getInt(appContext, "app_online_time");
        return new OnlineTimeInfo(accountId, time);
    }

    public void release() {
        stopTracking();
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdown();
        }
    }
}
