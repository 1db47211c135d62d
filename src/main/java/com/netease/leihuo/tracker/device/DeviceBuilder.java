/*
 * Fills a single shared DeviceInfo with device, app, network and SIM details. Each subclass's
 * build() chooses which fill steps run and in what order. getDeviceInfo() triggers that build and
 * returns the same object every time. Most steps run through runSafely, so an exception such as a
 * missing-permission SecurityException skips only the rest of that step and leaves its fields
 * unchanged. fillCountry, fillIpv4, fillLocation and the simple setters are not wrapped, so an
 * exception in them leaves build().
 */
package com.netease.leihuo.tracker.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.LocaleList;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.netease.leihuo.tracker.ad.DeviceCodeStore;
import com.netease.leihuo.tracker.ad.IpLocator;
import com.netease.leihuo.tracker.ad.LocationHelper;
import com.netease.leihuo.tracker.database.TrackerSettings;
import com.netease.leihuo.tracker.meta.DeviceInfo;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

/**
 * <p>
 * To fill {@link DeviceInfo}
 * </p>
 */
@SuppressLint("MissingPermission")
public abstract class DeviceBuilder {
    private static final String TAG = "DeviceBuilder";

    /** 设备采集信息对象 */
    DeviceInfo deviceInfo = new DeviceInfo();

    /**
     * 设备上下文
     */
    protected Context context;

    /**
     * Only the application context is kept, so the builder never holds a shorter-lived component
     * such as an Activity alive.
     */
    DeviceBuilder(Context context) {
        // 使用 application context
        this.context = context.getApplicationContext();
    }

    /**
     * Runs the task synchronously on the caller's thread and discards any Exception it throws, so
     * callers get no signal that a field was skipped. Errors still propagate.
     */
    static void runSafely(Runnable task) {
        try {
            task.run();
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Collects IPv6 addresses from every named interface by handing this builder to
     * NetworkInterfaceTask, which calls collectIpv6 for each interface.
     */
    private void scanInterfaces() {
        runSafely(new NetworkInterfaceTask(this));
    }

    public abstract void build();

    /**
     * Every qualifying address overwrites the previous one, so the stored IPv6 is the last
     * non-loopback IPv6 address met. If an interface lists a link-local fe80:: address after its
     * global one, the link-local address is kept. Across several calls the last interface scanned
     * wins.
     */
    final void collectIpv6(final NetworkInterface networkInterface) {
        runSafely(new Runnable() {
            @Override
            public final void run() {
                Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress ip = inetAddresses.nextElement();
                    if (ip instanceof Inet6Address && !ip.isLoopbackAddress() && ip.getHostAddress() != null && ip.getHostAddress().length() > 0) {
                        deviceInfo.setIpv6(ip.getHostAddress());
                    }
                }
            }
        });
    }

    /**
     * Stores the flag as 1 for true and 0 for false.
     */
    final void setAdult(boolean isAdult) {
        runSafely(new Runnable() {
            @Override
            public void run() {
                deviceInfo.setIsAdult(isAdult ? 1 : 0);
            }
        });

    }

    /**
     * build() runs again on every call and writes into the same DeviceInfo, so values from an
     * earlier build stay in place when a later step fails. With no context the object is returned
     * unfilled.
     */
    public final DeviceInfo getDeviceInfo() {
        if (null == context) {
            return deviceInfo;
        }
        build();
        return deviceInfo;
    }

    /**
     * Passes the flag straight to DeviceCodeStore.getDeviceCode and stores whatever it returns.
     */
    final void setCookie(boolean byCookie) {
        runSafely(new Runnable() {
            @Override
            public final void run() {

                deviceInfo.setDeviceCookie(DeviceCodeStore.getDeviceCode(byCookie));
            }
        });

    }

    final void fillSdkVersion() {
        deviceInfo.setSdkVer("1.1.3");
    }

    /**
     * 获取操作系统版本
     */
    final void fillOsVersion() {
        // Stores the API level as text, for example "29", not the release name.
        deviceInfo.setOsVer(String.valueOf(Build.VERSION.SDK_INT));
    }

    final void fillOsName() {
        deviceInfo.setOsName("Android");
    }

    final void fillDeviceModel() {
        deviceInfo.setDeviceModel(Build.MODEL);
    }

    final void fillAndroidId() {
        runSafely(new Runnable() {

            @Override
            public final void run() {
                String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                deviceInfo.setAndroidId(androidId);
            }
        });
    }

    /**
     * From API 26, Build.getSerial() needs a phone-state permission. Without it the call throws,
     * runSafely swallows the exception and the serial stays unset. Older levels read the
     * Build.SERIAL field instead.
     */
    final void fillSerial() {
        runSafely(new Runnable() {
            @Override
            public final void run() {
                if (Build.VERSION.SDK_INT >= 26) {
                    deviceInfo.setSn(Build.getSerial());
                }
                else {
                    deviceInfo.setSn(Build.SERIAL);
                }
            }
        });

    }

    /**
     * The package name is stored before the version lookup, so it survives when getPackageInfo
     * fails. The version-lookup failure itself is swallowed by the inner catch.
     */
    final void fillAppInfo() {
        runSafely(new Runnable() {
            @Override
            public final void run() {
                String packageName = context.getPackageName();
                deviceInfo.setPackageName(packageName);
                try {
                    // MATCH_UNINSTALLED_PACKAGES replaces the older GET_UNINSTALLED_PACKAGES flag
                    // from API 24 onward, hence the split.
                    if (Build.VERSION.SDK_INT >= 24) {
                        PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.MATCH_UNINSTALLED_PACKAGES);
                        String versionName = pInfo.versionName;
                        deviceInfo.setAppVer(versionName);
                    }
                    else {
                        PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
                        String versionName = pInfo.versionName;
                        deviceInfo.setAppVer(versionName);
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * The steps run in sequence inside one runSafely. If getLine1Number throws for lack of
     * permission, the IMSI, IMEI and ICCID are not read either.
     */
    final void fillSimInfo() {
        runSafely(new Runnable() {
            @Override
            public final void run() {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                deviceInfo.setPhoneNumber(tm.getLine1Number());
                String imsi = tm.getSubscriberId();
                // 获取运营商信息。
                if (imsi != null) {
                    // Three prefix groups each map to a fixed operator label. Any other non-null
                    // IMSI gets the fallback label.
                    if (imsi.startsWith("46000") || imsi.startsWith("46002") || imsi.startsWith("46007")) {
                        deviceInfo.setNetOperator("中国移动");
                    }
                    else if (imsi.startsWith("46001") || imsi.startsWith("46006")) {
                        deviceInfo.setNetOperator("中国联通");
                    }
                    else if (imsi.startsWith("46003") || imsi.startsWith("46005")) {
                        deviceInfo.setNetOperator("中国电信");
                    }
                    else {
                        deviceInfo.setNetOperator("未知");
                    }
                }
                deviceInfo.setImsi(imsi);

                // getImei exists from API 26. Earlier levels use getDeviceId.
                if (Build.VERSION.SDK_INT >= 26) {
                    deviceInfo.setImei(tm.getImei());
                }
                else {
                    deviceInfo.setImei(tm.getDeviceId());
                }
                deviceInfo.setIccId(tm.getSimSerialNumber());
            }
        });
    }

    /**
     * From API 6.0 (level 23), only the interface named wlan0 (compared in lower case) is used.
     * Its IPv6 addresses are collected before the MAC is read. A null hardware address ends the
     * whole method, and any exception is dropped by its own catch rather than by runSafely.
     */
    final void fillMac() {
        if (Build.VERSION.SDK_INT >= 23) {
            try { // Android 6.0 and above
                List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface nif : all) {
                    String name = nif.getName();
                    if (TextUtils.isEmpty(name) || !TextUtils.equals(name.toLowerCase(), "wlan0")) {
                        continue;
                    }
                    collectIpv6(nif);

                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes == null) {
                        return;
                    }
                    StringBuilder macText = new StringBuilder();
                    for (byte b : macBytes) {
                        // With %02X, a Byte is printed as unsigned, so (byte) 0xAB gives "AB:".
                        // Six bytes give six pairs, each followed by a colon.
                        macText.append(String.format("%02X:", b));
                    }
                    // Drops the trailing colon, so {0x02, 0xAB} becomes "02:AB". An empty array
                    // leaves an empty string.
                    if (macText.length() > 0) {
                        macText.deleteCharAt(macText.length() - 1);
                    }

                    deviceInfo.setMac(macText.toString());
                }
            } catch (Exception ex) {
            }
        }
        else {
            // Below level 23 the MAC comes from WifiInfo, and null is turned into "". Every named
            // interface is then scanned for IPv6 before the MAC is stored.
            runSafely(new Runnable() {
                @Override
                public final void run() {
                    String mac = "";
                    WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    WifiInfo info = wifi.getConnectionInfo();
                    mac = info.getMacAddress();
                    if (null == mac) {
                        mac = "";
                    }

                    scanInterfaces();
                    deviceInfo.setMac(mac);
                }
            });
        }
    }

    /**
     * The stored country is read before IpLocator.refresh() is called, so this build reports the
     * previously saved value. "00" is used when nothing is saved.
     */
    final void fillCountry() {
        String country = TrackerSettings.getValueOrDefault("key_country_info", "00");
        deviceInfo.setCountry(country);
        IpLocator.refresh();
    }

    /**
     * As with the country, this takes the stored IPv4 before calling refresh. There is no default,
     * so the value is whatever TrackerSettings.getValue returns for a missing key.
     */
    final void fillIpv4() {
        final String ipv4 = TrackerSettings.getValue("key_ipv4_info");
        deviceInfo.setIpv4(ipv4);
        IpLocator.refresh();
    }
    final void fillResolution() {
        runSafely(new Runnable() {
            @Override
            public final void run() {
                Resources resources = context.getResources();
                DisplayMetrics dm = resources.getDisplayMetrics();
                // Width comes before height, as reported by the current display metrics, for
                // example "1080x2340".
                String resolution = dm.widthPixels + "x" + dm.heightPixels;
                deviceInfo.setResolution(resolution);
            }
        });
    }

    final void fillLanguage() {
        runSafely(new Runnable() {
            @Override
            public final void run() {
                // From API 24 all configured locales are joined as tags, for example
                // "en-US,zh-CN". Older levels store only the first locale's language code, for
                // example "en".
                if (Build.VERSION.SDK_INT >= 24) {
                    LocaleList localeList = context.getResources().getConfiguration().getLocales();
                    deviceInfo.setLanguage(localeList.toLanguageTags());
                }
                else {
                    Locale locale = context.getResources().getConfiguration().locale;
                    deviceInfo.setLanguage(locale.getLanguage());
                }
            }
        });
    }

    final void fillAdvertisingId() {
        runSafely(new Runnable() {
            @Override
            public final void run() {
                // The class lookup lets the step end quietly when the ads identifier library is
                // absent at run time, instead of failing on the call below.
                try {
                    Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
                } catch (ClassNotFoundException e) {
                    e.getMessage();
                    return;
                }
                try {
                    // getAdvertisingIdInfo blocks and throws when called on the main thread. The
                    // catch swallows that, so a build on the main thread leaves the ad ID unset.
                    AdvertisingIdClient.Info adInfo =
                            AdvertisingIdClient.getAdvertisingIdInfo(context);
                    if (adInfo == null) {
                        return;
                    }
                    String advertId = adInfo.getId();
                    deviceInfo.setGaId(advertId);
                } catch (Exception e) {
                }
            }
        });
    }

    final void fillNetworkType() {
        runSafely(new Runnable() {
            @Override
            public final void run() {
                ConnectivityManager manager =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = manager.getActiveNetworkInfo();
                if (networkInfo != null) {
                    // Stores the type name, such as "WIFI" or "MOBILE". With no active network the
                    // field keeps its previous value.
                    String netType = networkInfo.getTypeName();
                    deviceInfo.setNetworkType(netType);
                }
            }
        });
    }

    @SuppressLint("MissingPermission")
    final void fillLocation() {
        LocationHelper.getInstance();
        // This step is not wrapped in runSafely. A null location leaves the latitude and longitude
        // untouched.
        Location location = LocationHelper.getLocation(context);
        if (location != null) {
            deviceInfo.setLat(location.getLatitude());
            deviceInfo.setLng(location.getLongitude());
        }
    }
}
