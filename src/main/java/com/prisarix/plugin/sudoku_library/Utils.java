/*
 * Writes debug-level messages to Android Logcat under the caller's tag.
 */
package com.prisarix.plugin.sudoku_library;

import android.util.Log;

public class Utils {

    /**
     * 打印 Logcat 调试日志
     */
    public static void LogcatDebug(String tag, String msg) {
        // Logcat filters above debug level hide these messages.
        Log.d(tag, msg);
    }

}
