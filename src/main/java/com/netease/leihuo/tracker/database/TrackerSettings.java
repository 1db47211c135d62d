/*
 * Gives typed access to tracker settings stored as strings in the Config table through the
 * inherited ConfigDao methods. Each setter writes a string form under its key and each getter
 * parses it back, falling back to a fixed default when the value is missing, empty or unparseable.
 * Because putValue drops null values, setting a null domain, app id or channel leaves the previous
 * value in place.
 */
package com.netease.leihuo.tracker.database;

/**
 * @description:config
 */

@SuppressWarnings("WeakerAccess")
public final class TrackerSettings extends ConfigDao {
    // 上报时间间隔 默认30秒
    private static final long DEFAULT_UPLOAD_INTERVAL = 30000;

    // 最小间隔
    private static final long MIN_UPLOAD_INTERVAL = 5 * 1000L;

    // 上报时间间隔(毫秒)
    private static final String KEY_UPLOAD_INTERVAL = "upload_interval";

    // 最后一次登录的时间点
    private static final String KEY_LAST_LOGIN = "key_last_login";

    // AppId
    private static final String KEY_APP_ID = "key_app_id";

    // channel
    private static final String KEY_APP_CHANNEL = "key_app_channel";

    //是否成年
    private static final String KEY_ADULT = "key_adult";

    //gdpr
    private static final String KEY_GDPR = "key_gdpr";

    //ipv4
    private static final String KEY_IPV4_INFO = "key_ipv4_info";

    // CountryInfo
    private static final String KEY_COUNTRY_INFO = "key_country_info";

    //上次获取国家和ip的时间 单位毫秒
    private static final String KEY_LAST_OBTAIN_IPV4_COUNTRY_TIME = "key_last_obtain_ipv4_country_time";

    //是否已初始化
    private static final String KEY_IS_INITIATION = "key_is_initiation";

    private static final String KEY_DOMAIN = "key_domain";

    private static final String KEY_COLLECTOR_DOMAIN = "key_collector_domain";


    private static void setDomain(String domain) {
        putValue(KEY_DOMAIN, domain);
    }

    /**
     * The tracker API host: the stored domain, else the system property tracker.api.url, else the
     * default host.
     */
    public static String getDomain() {
        return getValueOrDefault(KEY_DOMAIN, System.getProperty("tracker.api.url", "https://api.tracker.example"));
    }

    /**
     * The collector host, found the same way (key_collector_domain, tracker.collector.url).
     */
    public static String getCollectorDomain() {
        return getValueOrDefault(KEY_COLLECTOR_DOMAIN, System.getProperty("tracker.collector.url", "https://collector.example"));
    }

    /**
     * 用户是否成年
     */
    private static void setAdult(boolean isAdult) {
        putValue(KEY_ADULT, Boolean.toString(isAdult));
    }

    /**
     * 是否成年
     */
    public static boolean isAdult() {
        // A missing or empty value reads as false; any stored text other than "true" (ignoring
        // case) also parses to false.
        boolean defValue = false;
        try {
            String s = getValue(KEY_ADULT);
            return s == null || s.length() == 0 ? defValue : Boolean.parseBoolean(s);
        } catch (Exception e) {
            return defValue;
        }
    }

    /**
     * Stored as "true" or "false", which isInitiation parses back with false as its default.
     */
    private static void setInitiation(boolean initiation) {
        putValue(KEY_IS_INITIATION, Boolean.toString(initiation));
    }

    private static boolean isInitiation() {
        boolean defValue = false;
        try {
            String s = getValue(KEY_IS_INITIATION);
            return s == null || s.length() == 0 ? defValue : Boolean.parseBoolean(s);
        } catch (Exception e) {
            return defValue;
        }
    }

    /**
     * putValue ignores an empty app id as well as a null one.
     */
    public static void setAppId(String appId) {
        putValue(KEY_APP_ID, appId);
    }

    private static String getAppId() {
        return getValue(KEY_APP_ID);
    }

    public static void setAppChannel(String appChannel) {
        putValue(KEY_APP_CHANNEL, appChannel);
    }

    private static String getAppChannel() {
        return getValue(KEY_APP_CHANNEL);
    }

    public static long getUploadInterval() {
        String value = getValue(KEY_UPLOAD_INTERVAL);
        try {
            // The stored value is in milliseconds; null or non-numeric text, or a number beyond
            // int range, makes Integer.valueOf throw, and the 30000 ms default is returned.
            return Integer.valueOf(value);
        } catch (Exception e) {
            return DEFAULT_UPLOAD_INTERVAL;
        }
    }

    private static void setUploadInterval(int interval) {//单位为秒
        String v;
        // Takes seconds and stores milliseconds, raising anything below 5 seconds to 5000: an
        // interval of 3 stores "5000", and an interval of 20 stores "20000".
        if (interval < MIN_UPLOAD_INTERVAL / 1000L) {
            v = String.valueOf(MIN_UPLOAD_INTERVAL);
        } else {
            v = String.valueOf(interval * 1000);
        }
        putValue(KEY_UPLOAD_INTERVAL, v);
    }

    /**
     * Stored as the decimal string of the long, which getLastLogin reads back with parseLong.
     */
    private static void setLastLogin(long lastLogin) {
        putValue(KEY_LAST_LOGIN, String.valueOf(lastLogin));
    }

    private static long getLastLogin() {
        return parseLong(getValue(KEY_LAST_LOGIN));
    }

    /**
     * Null, empty and non-numeric strings all give 0, so an unset timestamp such as the last login
     * reads as 0.
     */
    public static long parseLong(String strValue) {
        if (strValue == null || strValue.length() == 0) {
            return 0L;
        }
        try {
            return Long.valueOf(strValue);
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Stored as given; no format check is made on the IPv4 or country text.
     */
    private static void setIpv4Info(String ipv4Info) {
        putValue(KEY_IPV4_INFO, ipv4Info);
    }

    private static String getIpv4Info() {
        return getValue(KEY_IPV4_INFO);
    }

    private static void setCountryInfo(String countryInfo) {
        putValue(KEY_COUNTRY_INFO, countryInfo);
    }

    private static String getCountryInfo() {
        // Falls back to "00" when no country has been stored.
        return getValueOrDefault(KEY_COUNTRY_INFO, "00");
    }

    private static void setLastObtainIpv4CountryTime(long lastObtainIpv4CountryTime) {
        putValue(KEY_LAST_OBTAIN_IPV4_COUNTRY_TIME, String.valueOf(lastObtainIpv4CountryTime));
    }

    public static long getLastObtainIpv4CountryTime() {
        return parseLong(getValue(KEY_LAST_OBTAIN_IPV4_COUNTRY_TIME));
    }

    /**
     * 用户是否处于gdpr地区
     */
    private static void setGdpr(boolean isGdpr) {
        putValue(KEY_GDPR, Boolean.toString(isGdpr));
    }

    /**
     * 是否处于gdpr地区
     */
    public static boolean isGdpr() {
        // Unlike isAdult, a missing or empty value counts as true, so the user is treated as
        // inside a GDPR region until false is stored.
        boolean defValue = true;
        try {
            String s = getValue(KEY_GDPR);
            return s == null || s.length() == 0 ? defValue : Boolean.parseBoolean(s);
        } catch (Exception e) {
            return defValue;
        }
    }
}
