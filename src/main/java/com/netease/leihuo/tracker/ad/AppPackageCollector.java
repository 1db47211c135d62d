/*
 * Lists installed apps as label and package-name pairs, and can also list the folder names under
 * Android/data on external storage. getInstalledApps keeps every non-system package. It keeps a
 * system or updated-system package only when its APK is under /data/app/ and its name does not
 * start with com.android. Any exception ends collection and returns the apps gathered so far.
 */
package com.netease.leihuo.tracker.ad;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.netease.leihuo.tracker.meta.AppPackageInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AppPackageCollector {
    private static final String TAG = "PkgService";

    /**
     * Returns an empty list when external storage or its Android/data folder is missing or
     * unreadable, or when listing returns null.
     */
    private static List<String> listAndroidDataPackages() {
        final File sd = Environment.getExternalStorageDirectory();
        final List<String> list = new ArrayList();
        if (!isReadable(sd)) {
            return list;
        }

        final File dataDir = new File(sd + "/Android/data");
        if (!isReadable(dataDir)) {
            return list;
        }

        String[] names = dataDir.list();
        if (names != null) {
            list.addAll(Arrays.asList(names));
        }
        return list;
    }

    
    public static List<AppPackageInfo> getInstalledApps(Context context) {
        List<AppPackageInfo> apps = new ArrayList<>();
        if (context == null) {
            return apps;
        }

        try {
            // GET_UNINSTALLED_PACKAGES also returns packages that were uninstalled but still have
            // data directories.
            List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);

            if (packages != null && !packages.isEmpty()) {
                for (PackageInfo packageInfo : packages) {

                    // Example: a preinstalled app under /system/app is skipped, while an updated
                    // system app at /data/app/ named com.example.x is kept; com.android packages
                    // under /data/app are still skipped.
                    if (hasFlag(packageInfo.applicationInfo.flags, ApplicationInfo.FLAG_SYSTEM) ||
                            hasFlag(packageInfo.applicationInfo.flags, ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) {
                        final String sourceDir = packageInfo.applicationInfo.sourceDir;

                        if (sourceDir == null || !sourceDir.startsWith("/data/app/")) {
                            continue;
                        }
                        if (packageInfo.packageName != null && packageInfo.packageName.startsWith("com.android")) {
                            continue;
                        }
                    }

                    AppPackageInfo item = new AppPackageInfo();
                    item.setName(String.valueOf(packageInfo.applicationInfo.loadLabel(context.getPackageManager())));
                    item.setPkg(packageInfo.packageName);
                    apps.add(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return apps;
    }

    /**
     * Bit test, for example flags 0x81 against FLAG_SYSTEM (0x1) gives true.
     */
    private static boolean hasFlag(int flags, int flag) {
        return (flags & flag) != 0;
    }

    private static boolean isReadable(File file) {
        return file != null && file.exists() && file.canRead();
    }
}
