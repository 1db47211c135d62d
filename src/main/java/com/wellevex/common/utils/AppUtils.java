/*
 * Small helpers for the current process name and for checking, launching or finding an app by
 * package name. Each call reads state through the given context.
 */
package com.wellevex.common.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Process;

import java.util.List;

public class AppUtils {

    /**
     * The name of the process this code runs in, or null when it cannot be found.
     */
    public static String getCurrentProcessName(Context context) {
        // From API 28 the name comes straight from Application, with no lookup.
        if (Build.VERSION.SDK_INT >= 28) {
            return Application.getProcessName();
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Both the service and its list may be null, and either ends the search with null.
        List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null : manager.getRunningAppProcesses();
        if (processes != null) {
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Matching by pid picks this process out of the app's running processes.
                if (process.pid == pid) {
                    return process.processName;
                }
            }
        }
        return null;
    }

    public static boolean checkAppInstalled(Context context, String packageName) {
        try {
            // Flags 0 only checks that the package exists; a NameNotFoundException means false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void openApp(Context context, String packageName) {
        // Null when the package is absent or has no launch activity, in which case nothing
        // happens.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            // NEW_TASK lets a non-activity context start the activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Opens the package's store page, in the web store when no store app handles market links.
     */
    public static void goToMarket(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The same intent is reused with only its data swapped; a second
            // ActivityNotFoundException is not caught.
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            context.startActivity(intent);
        }
    }
}
