/*
 * A static front end over android.util.Log with one shared tag and one debug switch. d, i and w
 * log only while the switch is on, and both e overloads always log.
 */
package com.wellevex.common.utils;

import android.util.Log;

public class LogUtils {
    private static boolean debug = true;
    private static String tag = "LogUtils";

    /**
     * Until this is called, the tag is LogUtils and debug logging is on.
     */
    public static void init(String tag, boolean debug) {
        LogUtils.tag = tag;
        LogUtils.debug = debug;
    }

    public static void setDebug(boolean requestDebug) {
        debug = requestDebug;
    }

    public static void d(String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }

    public static void i(String msg) {
        if (debug) {
            Log.i(tag, msg);
        }
    }


    public static void w(String msg) {
        if (debug) {
            Log.w(tag, msg);
        }
    }


    public static void e(String msg) {
        Log.e(tag, msg);
    }
    public static void e(String msg, Exception e) {
        Log.e(tag, msg, e);
    }
}
