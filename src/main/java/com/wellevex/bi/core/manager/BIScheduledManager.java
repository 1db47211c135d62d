package com.wellevex.bi.core.manager;

import java.util.concurrent.TimeUnit;

/**
 * Runs the upload runnable periodically on a background thread.
 */
public interface BIScheduledManager {
    void setScheduledRunnable(Runnable runnable);

    void setScheduledPeriod(long period, TimeUnit unit);

    boolean isScheduleRunning();

    /**
     * Does nothing while a schedule is already running.
     */
    void startScheduled();

    void stopScheduled();

    /**
     * Cancels any running schedule and schedules afresh.
     */
    void restartScheduled();
}
