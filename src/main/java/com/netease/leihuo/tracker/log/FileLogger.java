package com.netease.leihuo.tracker.log;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A logging tool that prints to logcat and, once a log directory is set,
 * also appends entries to a daily log file.
 */

final class FileLogger {

    private final static String SEPARATOR = ".";
    private final static String LOG_SUFFIX = ".log";
    private final static String TIME_PATTERN = "MM-dd HH:mm:ss.SSS";
    /**
     * file name pattern,layers by day,rolling across days.
     */
    private final static String DAY_PATTERN = "yyyyMMdd";

    /**
     * @param processName optional suffix appended to the day part of the file name
     * @return the log file name
     */
    static String fileName(String processName) {
        // Builds "<day>[.<processName>].log"; on the day "20140927", "push" gives
        // "20140927.push.log" and null or "" gives "20140927.log".
        StringBuilder sb = new StringBuilder();
        // The day is read when the name is built, which happens on the executor thread at write
        // time, so an entry logged just before midnight can land in the next day's file while
        // keeping its earlier time stamp.
        sb.append(dayFormat().format(new Date()));
        if (!TextUtils.isEmpty(processName)) {
            sb.append(SEPARATOR).append(processName);
        }

        return sb.append(LOG_SUFFIX).toString();
    }

    /**
     * directory full path where log files are written; writing to files is enabled only when set.
     */
    private static String logDir = null;
    /**
     * minimum level, as in {@link android.util.Log}, of entries written to the log file
     */
    private static int level = Log.DEBUG;

    /**
     * SimpleDateFormat keeps mutable state and is not thread-safe, so each thread, callers and the
     * executor thread alike, gets its own instance.
     */
    private static final ThreadLocal<DateFormat> timeFormatHolder = new ThreadLocal<DateFormat>();
    private static final ThreadLocal<DateFormat> dayFormatHolder = new ThreadLocal<DateFormat>();

    /**
     * a executor to make logger run on a separated non-blocking thread.
     */

    private final static Executor executor = new ThreadPoolExecutor(1, 1, 5,
            TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());


    /**
     * init logger
     *
     * @param dir full path to place log generated
     */
    public static void init(String dir, int logLevel) {
        // A null or empty dir keeps file output off; logcat output is not affected by either
        // value.
        logDir = dir;
        level = logLevel;
    }

    /**
     * log level to log
     *
     * @param logLevel see android.util.{@link android.util.Log}
     */
    private static void setLevel(int logLevel) {
        level = logLevel;
    }

    /**
     * log a message without a throwable
     *
     * @param logLevel log task level
     * @param tag      log tag
     * @param msg      the message you would like to log
     */
    private static void log(int logLevel, String tag, String msg) {
        logInternal(logLevel, tag, msg, null);
    }

    /**
     * execute a log task in a separated thread
     *
     * @param logLevel   log task level
     * @param tag        log tag
     * @param msg        the message you would like to log
     * @param throwable  an exception to log
     */
    private static void logInternal(final int logLevel, final String tag, final String msg, final Throwable throwable) {
        // Thread and time are captured on the calling thread; inside the task they would describe
        // the executor thread and the moment of writing instead.
        final long threadId = Thread.currentThread().getId();
        final String threadName = Thread.currentThread().getName();
        final String time = timeFormat().format(new Date());
        // One worker and an unbounded queue: entries are handled in the order they were logged and
        // are never rejected for lack of room, but the queue can grow without limit.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final String threadInfo = threadId + "-" + threadName;
                // Every entry reaches logcat whatever the file level is; Log.getStackTraceString
                // returns "" for a null throwable, so the line then ends in a bare newline.
                Log.println(logLevel, tag, threadInfo + "/" + msg + throwableText(throwable) + "\n"
                        + Log.getStackTraceString(throwable));
                // Level and logDir are read when the task runs, not when it was queued. With level
                // DEBUG (3), INFO (4) entries are written to the file and VERBOSE (2) ones are
                // not.
                if (level <= logLevel) {
                    writeLog(threadInfo, tag, time, msg, throwable);
                }


            }
        });
    }

    /**
     * {@link android.util.Log#v(String, String)}
     *
     * @param tag, for {@link android.util.Log#v(String, String)}
     * @param msg, for {@link android.util.Log#v(String, String)}
     */
    @SuppressWarnings("unused")
    private static void verbose(String tag, String msg) {
        logInternal(Log.VERBOSE, tag, msg, null);
    }

    /**
     * {@link android.util.Log#v(String, String)}
     *
     * @param tag, for {@link android.util.Log#v(String, String)}
     * @param msg, for {@link android.util.Log#v(String, String)}
     */
    @SuppressWarnings("unused")
    private static void trace(String tag, String msg) {
        logInternal(Log.VERBOSE, tag, msg, null);
    }

    /**
     * {@link android.util.Log#d(String, String)}
     *
     * @param tag, for {@link android.util.Log#d(String, String)}
     * @param msg, for {@link android.util.Log#d(String, String)}
     */
    @SuppressWarnings("unused")
    private static void debug(String tag, String msg) {
        logInternal(Log.DEBUG, tag, msg, null);
    }

    /**
     * {@link android.util.Log#d(String, String)}, same as {@link #debug(String, String)}
     *
     * @param tag, for {@link android.util.Log#d(String, String)}
     * @param msg, for {@link android.util.Log#d(String, String)}
     */
    @SuppressWarnings("unused")
    private static void debugLine(String tag, String msg) {
        logInternal(Log.DEBUG, tag, msg, null);
    }

    /**
     * {@link android.util.Log#i(String, String)}
     *
     * @param tag, for {@link android.util.Log#i(String, String)}
     * @param msg, for {@link android.util.Log#i(String, String)}
     */
    @SuppressWarnings("unused")
    private static void info(String tag, String msg) {
        logInternal(Log.INFO, tag, msg, null);
    }

    /**
     * {@link android.util.Log#i(String, String)}, same as {@link #info(String, String)}
     *
     * @param tag, for {@link android.util.Log#i(String, String)}
     * @param msg, for {@link android.util.Log#i(String, String)}
     */
    @SuppressWarnings("unused")
    private static void infoPlain(String tag, String msg) {
        logInternal(Log.INFO, tag, msg, null);
    }

    /**
     * {@link android.util.Log#w(String, String, Throwable)}
     *
     * @param tag,       for {@link android.util.Log#w(String, String, Throwable)}
     * @param msg,       for {@link android.util.Log#w(String, String, Throwable)}
     * @param throwable, for {@link android.util.Log#w(String, String, Throwable)}
     */
    @SuppressWarnings("unused")
    static void warn(String tag, String msg, Throwable throwable) {
        logInternal(Log.WARN, tag, msg, throwable);
    }


    /**
     * {@link android.util.Log#w(String, String)}
     *
     * @param tag, for {@link android.util.Log#w(String, String)}
     * @param msg, for {@link android.util.Log#w(String, String)}
     */
    @SuppressWarnings("unused")
    private static void warn(String tag, String msg) {
        logInternal(Log.WARN, tag, msg, null);
    }

    /**
     * {@link android.util.Log#e(String, String)}
     *
     * @param tag, for {@link android.util.Log#e(String, String)}
     * @param msg, for {@link android.util.Log#e(String, String)}
     */
    @SuppressWarnings("unused")
    private static void error(String tag, String msg) {
        logInternal(Log.ERROR, tag, msg, null);
    }

    /**
     * {@link android.util.Log#e(String, String)}, same as {@link #error(String, String)}
     *
     * @param tag, for {@link android.util.Log#e(String, String)}
     * @param msg, for {@link android.util.Log#e(String, String)}
     */
    @SuppressWarnings("unused")
    private static void errorPlain(String tag, String msg) {
        logInternal(Log.ERROR, tag, msg, null);
    }

    /**
     * write an one-line formatted log entry to the day's log file in {@link #logDir}
     *
     * @param threadInfo thread info formatted as ${thread.id}-${thread.name}
     * @param tag        real tag in an out {@link android.util.Log#e(String, String)}
     * @param time       formatted time of the entry
     * @param msg        real msg in an out {@link android.util.Log#e(String, String)}
     * @param throwable  exception
     */
    private static void writeLog(String threadInfo, String tag, String time, String msg, Throwable throwable) {
        // Checked on each write, so file output starts or stops as soon as init changes logDir.
        if (!TextUtils.isEmpty(logDir)) {
            String logEntry = formatLine(threadInfo, tag, time, msg, throwable);
            File dir = new File(logDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // An empty process name gives the plain day file, such as "20140927.log".
            appendToFile(logEntry, filePath(""));
        }

    }

    /**
     * write an one-line formatted entry to {@link #logDir}
     *
     * @param processName suffix of the file name, which starts with the day as #DAY_PATTERN
     * @param threadInfo  thread info formatted as ${thread.id}-${thread.name}
     * @param tag         real tag in an out {@link android.util.Log#e(String, String)}
     * @param time        formatted time of the entry
     * @param msg         real msg in an out {@link android.util.Log#e(String, String)}
     * @param throwable   exception
     */
    private static void writeEntry(String processName, String threadInfo, String tag, String time, String msg, Throwable throwable) {
        if (!TextUtils.isEmpty(logDir)) {
            String logEntry = formatLine(threadInfo, tag, time, msg, throwable);
            File dir = new File(logDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            appendToFile(logEntry, filePath(processName));
        }

    }

    /**
     * format throwable to a formatted string
     *
     * @param throwable normally an exception, but just treated as any kind of general throwable
     * @return " " followed by Throwable.toString() if {@code throwable} is not null, "" otherwise.
     */
    private static String throwableText(Throwable throwable) {
        // The leading space keeps the exception text apart from the message in the logcat line.
        return throwable == null ? "" : " " + throwable.toString();
    }

    /**
     * get a writable absolute full path with a file name, creating {@link #logDir} if needed.
     *
     * @param processName suffix of the file name, which starts with the day as #DAY_PATTERN
     */
    private static String filePath(String processName) {
        File dir = new File(logDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // With logDir "/data/logs" this gives "/data/logs/20140927.log".
        return logDir + "/" + fileName(processName);
    }


    /**
     * format a log entry as "time: threadInfo: tag: msg", followed by the stack trace if any
     *
     * @param threadInfo thread info formatted as ${thread.id}-${thread.name}
     * @param tag        log tag in an output {@link android.util.Log#i(String, String)}
     * @return a formatted string
     */
    private static String formatLine(String threadInfo, String tag, String time, String msg, Throwable throwable) {
        StringBuilder sb = new StringBuilder();
        // Example: "09-27 13:17:51.123: 12-main: Tracker: sent\n", followed by the stack trace and
        // another newline when a throwable is given.
        sb.append(time).append(": ");
        sb.append(threadInfo).append(": ").append(tag).append(": ").append(msg).append("\n");
        if (throwable != null) {
            sb.append(Log.getStackTraceString(throwable)).append("\n");
        }
        return sb.toString();
    }

    /**
     * append a message to a file
     *
     * @param message a log entry to be appended into {@code file}
     * @param file    target log file to be written to
     * @return success appending message to a file or not
     */
    private static boolean appendToFile(String message, String file) {
        // A null or empty message or path returns false without touching the file.
        if (TextUtils.isEmpty(message)) {
            return false;
        }
        if (TextUtils.isEmpty(file)) {
            return false;
        }
        boolean result = true;
        // Append mode keeps earlier entries of the day; the file is opened and closed for each
        // entry, even when writing fails, so nothing stays buffered or open between writes.
        try (BufferedWriter bf = new BufferedWriter(new FileWriter(file, true))) {
            bf.write(message);
            bf.flush();
        } catch (Exception e) {
            // Failures are reported only on stderr and as a false result; no retry is made.
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * format date as month, day and time of day
     * <p/>
     * such as "09-27 13:17:51.123"
     *
     * @return format of date
     */
    private static DateFormat timeFormat() {
        DateFormat format = timeFormatHolder.get();
        if (format == null) {
            // Created lazily once per thread with the locale in effect at that moment; a later
            // locale change does not affect an existing instance.
            format = new SimpleDateFormat(TIME_PATTERN, Locale.getDefault());
            timeFormatHolder.set(format);
        }

        return format;
    }

    /**
     * format date as year, month and day
     * <p/>
     * such as "20140927"
     *
     * @return format of date
     */
    private static DateFormat dayFormat() {
        DateFormat format = dayFormatHolder.get();
        if (format == null) {
            format = new SimpleDateFormat(DAY_PATTERN, Locale.getDefault());
            dayFormatHolder.set(format);
        }

        return format;
    }

}
