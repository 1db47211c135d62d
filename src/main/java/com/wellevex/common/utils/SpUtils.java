/*
 * A static wrapper over one SharedPreferences file, whose name and mode are shared by every call
 * and can be changed through init. Each put method logs and returns when context or key is null,
 * and otherwise writes one value with apply. Each getter checks the same way and returns the
 * caller's default on null. The shorter getters supply a fixed default: an empty string, 0, 0f,
 * 0L, false or null.
 */
package com.wellevex.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Set;

public class SpUtils {

    private static final String TAG = "SpUtils";

    /**
     * These defaults hold until init runs. Values written under one name or mode are not seen when
     * reading under another, so init belongs before the first read or write.
     */
    private static String spName = "SpUtils";
    private static int spMode = Context.MODE_PRIVATE;
    private static SharedPreferences sSpInstance;

    /**
     * Changes only which file later calls use; data already stored under the previous name stays
     * there.
     */
    public static void init(String spName, int spMode) {
        SpUtils.spName = spName;
        SpUtils.spMode = spMode;
    }

    public static void putString(Context context, String key, String value) {
        if (context == null || key == null) {
            Log.e(TAG, "context或key参数不能为空，put方法无效！");
            return;
        }
        // apply updates the in-memory copy at once and writes to disk in the background, so
        // getters see the value immediately but a failed disk write is not reported.
        context.getSharedPreferences(spName, spMode).edit().putString(key, value).apply();
    }

    public static void putInt(Context context, String key, int value) {
        if (context == null || key == null) {
            Log.e(TAG, "context或key参数不能为空，put方法无效！");
            return;
        }
        context.getSharedPreferences(spName, spMode).edit().putInt(key, value).apply();
    }

    public static void putFloat(Context context, String key, float value) {
        if (context == null || key == null) {
            Log.e(TAG, "context或key参数不能为空，put方法无效！");
            return;
        }
        context.getSharedPreferences(spName, spMode).edit().putFloat(key, value).apply();
    }

    public static void putLong(Context context, String key, long value) {
        if (context == null || key == null) {
            Log.e(TAG, "context或key参数不能为空，put方法无效！");
            return;
        }
        context.getSharedPreferences(spName, spMode).edit().putLong(key, value).apply();
    }

    public static void putBoolean(Context context, String key, boolean value) {
        if (context == null || key == null) {
            Log.e(TAG, "context或key参数不能为空，put方法无效！");
            return;
        }
        context.getSharedPreferences(spName, spMode).edit().putBoolean(key, value).apply();
    }

    public static void putStringSet(Context context, String key, Set<String> values) {
        if (context == null || key == null) {
            Log.e(TAG, "context或key参数不能为空，put方法无效！");
            return;
        }
        // A null or empty set is refused and the previously stored set for the key is left in
        // place.
        if (values == null || values.isEmpty()) {
            Log.e(TAG, "StringSet为空");
            return;
        }
        context.getSharedPreferences(spName, spMode).edit().putStringSet(key, values).apply();
    }

    public static String getString(Context context, String key) {
        // A missing key or a null argument yields an empty string rather than null.
        return getString(context, key, "");
    }

    public static String getString(Context context, String key, String defValue) {
        if (context == null || key == null) {
            Log.e(TAG, "context或key参数不能为空！");
            return defValue;
        }
        return context.getSharedPreferences(spName, spMode).getString(key, defValue);
    }

    public static int getInt(Context context, String key) {
        return getInt(context, key, 0);
    }

    public static int getInt(Context context, String key, int defValue) {
        if (context == null || key == null) {
            Log.e(TAG, "context或key参数不能为空！");
            return defValue;
        }
        return context.getSharedPreferences(spName, spMode).getInt(key, defValue);
    }

    public static float getFloat(Context context, String key) {
        return getFloat(context, key, 0f);
    }

    public static float getFloat(Context context, String key, float defValue) {
        if (context == null || key == null) {
            Log.e(TAG, "context或key参数不能为空！");
            return defValue;
        }
        return context.getSharedPreferences(spName, spMode).getFloat(key, defValue);
    }

    public static long getLong(Context context, String key) {
        return getLong(context, key, 0L);
    }

    /**
     * defValue is a boxed Long that is unboxed when returned or passed on, so a null default
     * throws NullPointerException. getBoolean below behaves the same way.
     */
    public static long getLong(Context context, String key, Long defValue) {
        if (context == null || key == null) {
            Log.e(TAG, "context或key参数不能为空！");
            return defValue;
        }
        // A key stored with another type makes SharedPreferences throw ClassCastException instead
        // of returning the default.
        return context.getSharedPreferences(spName, spMode).getLong(key, defValue);
    }

    public static boolean getBoolean(Context context, String key) {
        return getBoolean(context, key, false);
    }

    public static boolean getBoolean(Context context, String key, Boolean defValue) {
        if (context == null || key == null) {
            Log.e(TAG, "context或key参数不能为空！");
            return defValue;
        }
        return context.getSharedPreferences(spName, spMode).getBoolean(key, defValue);
    }

    public static Set<String> getStringSet(Context context, String key) {
        // Here a missing key yields null, so callers must check before iterating.
        return getStringSet(context, key, null);
    }

    public static Set<String> getStringSet(Context context, String key, Set<String> defValues) {
        if (context == null || key == null) {
            Log.e(TAG, "context或key参数不能为空！");
            return defValues;
        }
        return context.getSharedPreferences(spName, spMode).getStringSet(key, defValues);
    }

    /**
     * A null context returns without the log line the other methods write. Otherwise every key in
     * the file currently selected by init is removed.
     */
    public static void clear(Context context) {
        if (context == null) {
            return;
        }
        context.getSharedPreferences(spName, spMode).edit().clear().apply();
    }
}
