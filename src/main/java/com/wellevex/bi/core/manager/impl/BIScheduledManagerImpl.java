/*
 * Repeatedly runs a runnable on one background thread at a fixed rate. The runnable and period
 * must be set before startScheduled, which makes a new executor when none exists or the old one is
 * shut down; restart is stop then start under the same lock.
 */
package com.wellevex.bi.core.manager.impl;

import com.wellevex.bi.core.manager.BIScheduledManager;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Single-thread scheduler; the runnable first runs one period after a start.
 */
public class BIScheduledManagerImpl implements BIScheduledManager {
    private ScheduledExecutorService mScheduler;
    private ScheduledFuture<?> mScheduledTask;
    private Runnable mRunnable;
    private long mPeriod;
    private TimeUnit mUnit;

    @Override
    public void setScheduledRunnable(Runnable runnable) {
        // The setters are not synchronized and take effect only at the next start or restart.
        mRunnable = runnable;
    }

    @Override
    public void setScheduledPeriod(long period, TimeUnit unit) {
        mPeriod = period;
        mUnit = unit;
    }

    @Override
    public synchronized boolean isScheduleRunning() {
        // A task counts as running while it exists and is neither cancelled nor done; an exception
        // in the runnable ends it as done, and the next start schedules it again.
        return mScheduledTask != null && !mScheduledTask.isCancelled() && !mScheduledTask.isDone();
    }

    @Override
    public synchronized void startScheduled() {
        if (isScheduleRunning()) {
            return;
        }
        if (mScheduler == null || mScheduler.isShutdown()) {
            mScheduler = Executors.newSingleThreadScheduledExecutor();
        }
        // The first delay equals the period; a null runnable or unit, or a period of zero or less,
        // makes scheduleAtFixedRate throw.
        mScheduledTask = mScheduler.scheduleAtFixedRate(mRunnable, mPeriod, mPeriod, mUnit);
    }

    @Override
    public synchronized void stopScheduled() {
        if (mScheduledTask != null) {
            // cancel(false) lets a run already in progress finish; the executor is left alive for
            // the next start.
            mScheduledTask.cancel(false);
            mScheduledTask = null;
        }
    }

    @Override
    public synchronized void restartScheduled() {
        stopScheduled();
        startScheduled();
    }
}
