/*
 * Buffers tagged JSON log entries on disk and uploads them per tag when a tag's writing file
 * reaches the count limit, when a write is forced, or on each scheduled tick. init must run before
 * writeLog; it builds the file, upload and schedule managers and takes the tag set from the keys
 * of the tag-to-URL map. Every upload path does the same steps: rename the tag's writing file to a
 * read file, read all read files into one JSON array through a callback, post it, and on success
 * delete those files. Activity lifecycle callbacks start the schedule when an activity starts and
 * stop it once no started activity remains.
 */
package com.wellevex.bi.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import com.wellevex.bi.core.manager.BIFileManager;
import com.wellevex.bi.core.manager.BIScheduledManager;
import com.wellevex.bi.core.manager.BIUploadManager;
import com.wellevex.bi.core.manager.impl.BIFileManagerImpl;
import com.wellevex.bi.core.manager.impl.BIScheduledManagerImpl;
import com.wellevex.bi.core.manager.impl.BIUploadManagerImpl;
import com.wellevex.common.utils.LogUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class BILogClient {
    private BIFileManager mBiFileManager;
    private BIUploadManager mBiUploadManager;
    private BIScheduledManager mBiScheduledManager;

    private Set<String> mTags;
    /**
     * Entry count at which writeLog triggers an upload. The test is equality, so with the default
     * 10 the tenth entry in the current writing file sends it. If the rename succeeds, the next
     * write starts a new file at count zero.
     */
    private int mWriteLogLimit = 10;

    /**
     * An empty directory path or a null map throws IllegalArgumentException. scheduledPeriod and
     * unit go to the schedule manager, but no start call is made here; starting comes from the
     * lifecycle watcher or startScheduled.
     */
    public void init(String baseBiDirPath, Map<String, String> tagUrlMap, long scheduledPeriod, TimeUnit unit) {
        if (TextUtils.isEmpty(baseBiDirPath) || tagUrlMap == null) {
            throw new IllegalArgumentException("BaseBIDirPath or tagUrlMap must be not null!");
        }

        mBiFileManager = new BIFileManagerImpl(baseBiDirPath);
        mBiUploadManager = new BIUploadManagerImpl();
        mBiUploadManager.initTagUrlMap(tagUrlMap);
        mTags = tagUrlMap.keySet();

        mBiScheduledManager = new BIScheduledManagerImpl();
        mBiScheduledManager.setScheduledRunnable(mScheduledRunnable);
        mBiScheduledManager.setScheduledPeriod(scheduledPeriod, unit);
    }

    /**
     * 写满指定条数才上传日志
     *
     * @param writeLogLimit
     */
    public void setLogWriteLimit(int writeLogLimit) {
        mWriteLogLimit = writeLogLimit;
    }

    public void writeLog(String tag, String jsonLog) {
        writeLog(tag, jsonLog, false);
    }

    /**
     * Throws IllegalStateException before init. isForce sends whatever is buffered for the tag,
     * whatever its count.
     */
    public void writeLog(String tag, String jsonLog, boolean isForce) {
        if (mBiFileManager == null) {
            throw new IllegalStateException("Please init first!");
        }

        LogUtils.d("tag = " + tag + ", log = " + jsonLog);

        // 写入日志，并返回当前写文件的日志条数
        int logCount = mBiFileManager.writeLog(tag, jsonLog);
        if (logCount == mWriteLogLimit || isForce) {
            LogUtils.d("达到上传日志条件，上传日志");
            /**
             * 写日志改成读日志，需要把正在写的日志文件改读取文件，
             * 这里就是把写日志文件bi_write_log_xx.w改成.log结尾
             */
            mBiFileManager.changeWritingFileToReadState(tag);

            // Reading comes after the rename because only .log files are collected; without the
            // rename, the entry just written would stay behind until the next trigger.
            mBiFileManager.readUploadLog(tag, mOnReadLogCallback);
        }
    }


    /**
     * Runs on each scheduled tick and flushes every tag from the init map with the same
     * rename-then-read sequence as writeLog, so files that are only partly filled are sent too.
     */
    private Runnable mScheduledRunnable = new Runnable() {
        @Override
        public void run() {
            for (String tag : mTags) {
                mBiFileManager.changeWritingFileToReadState(tag);
                mBiFileManager.readUploadLog(tag, mOnReadLogCallback);
            }
        }
    };

    /**
     * An empty result means there was nothing to read, and nothing is posted.
     */
    private BIFileManager.OnReadLogCallback mOnReadLogCallback = new BIFileManager.OnReadLogCallback() {
        @Override
        public void onReadLogResult(String tag, String jsonLog, List<String> logFilePathList) {
            if (!TextUtils.isEmpty(jsonLog)) {
                LogUtils.d("收到读取日志回调：tag = " + tag + ", 日志内容：" + jsonLog);

                LogUtils.d("日志不为空，上传日志到服务器");
                mBiUploadManager.uploadLog(tag, logFilePathList, jsonLog, mUploadLogCallback);
            }
        }
    };


    private BIUploadManager.OnUploadCallback mUploadLogCallback = new BIUploadManager.OnUploadCallback() {
        @Override
        public void onSuccess(String tag, List<String> logFilePathList) {
            LogUtils.d("上传日志文件成功：tag = " + tag);
            // 成功，需要把已上传的相关日志文件删除
            mBiFileManager.deleteLogFile(logFilePathList);

            //重新开始轮询任务 (only while it runs, so an upload in the background does not start it)
            if (mBiScheduledManager.isScheduleRunning()) {
                mBiScheduledManager.restartScheduled();
            }
        }

        // Failure only logs. The files are kept, and the next read picks them up again because
        // reading collects every .log file of the tag.
        @Override
        public void onFailure(String error) {
            LogUtils.d("上传日志失败：" + error);
        }
    };


    /**
     * 监控APP生命周期状态
     */
    public void watchAppLifecycleState(Activity activity) {
        // The activity is used only to reach its Application; a null or finishing activity is
        // rejected.
        if (activity == null || activity.isFinishing()) {
            throw new IllegalArgumentException("Watch activity is null or finished!");
        }
        watchAppLifecycleState(activity.getApplication());
    }

    public void watchAppLifecycleState(Application application) {
        if (application != null) {
            // Register activity's lifecycle callback.
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                // Number of activities between onActivityStarted and onActivityStopped; reaching
                // zero is treated as the app going to the background. Each registration keeps its
                // own count.
                private int refCount = 0;

                @Override
                public void onActivityStarted(Activity activity) {
                    //当前已经在显示Activity
                    refCount++;

                    // The null check covers registration before init. Starting only when the
                    // schedule is not running keeps a second started activity from touching a
                    // running schedule.
                    if (mBiScheduledManager != null && !mBiScheduledManager.isScheduleRunning()) {
                        LogUtils.d("定时任务没在跑，启动日志上报轮训任务");

                        mBiScheduledManager.startScheduled();
                    } else {
                        LogUtils.d("定时任务在运行中，不需要做什么操作");
                    }
                }

                @Override
                public void onActivityResumed(Activity activity) {
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    refCount--;

                    if (refCount == 0) {
                        LogUtils.d("APP已经进入后台，暂停日志上报轮训任务");
                        if (mBiScheduledManager != null) {
                            mBiScheduledManager.stopScheduled();
                        }
                    }
                }

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                }
            });
        }
    }

    /**
     * 可自行发起开启定时上报任务
     */
    public void startScheduled() {
        if (mBiScheduledManager != null) {
            // Calls restartScheduled, the same call used after a successful upload, and does
            // nothing before init.
            mBiScheduledManager.restartScheduled();
        }
    }
}
