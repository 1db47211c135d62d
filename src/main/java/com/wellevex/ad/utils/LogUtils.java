/*
 * Writes messages to the Android log under one fixed tag; debug, info and warning output depends
 * on a switch set through setDebug, while error output is always written.
 */
package com.wellevex.ad.utils;

import android.util.Log;

public class LogUtils {
    /**
     * Starts true, so debug, info and warning messages appear until setDebug(false) is called.
     */
    private static boolean debug = true;
    private static String tag = "WellevexAdSdk";


    public static void setDebug(boolean debug) {
        LogUtils.debug = debug;
    }

    public static void d(String msg) {
        if (debug) Log.d(tag, msg);
    }

    public static void i(String msg) {
        if (debug) Log.i(tag, msg);
    }

    public static void w(String msg) {
        if (debug) Log.w(tag, msg);
    }

    public static void e(String msg) {
        Log.e(tag, msg);
    }

    public static void e(String msg, Exception e) {
        Log.e(tag, msg, e);
    }
}
