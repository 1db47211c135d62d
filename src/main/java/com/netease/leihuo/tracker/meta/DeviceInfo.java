/*
 * Gathers device, network, locale and app details for one report. It is filled only through
 * setters and has no getters, so its values are read by whatever serialises the @Column fields.
 * Each setter stores its argument as given, with no checks or trimming.
 */
package com.netease.leihuo.tracker.meta;

import com.netease.leihuo.tracker.annotation.Column;

/**
 * Device details sent as device_info; only @Column fields are serialised, under their snake_case names.
 */
public class DeviceInfo {
    /**
     * Kept apart from ipv4, so either address can be set without the other.
     */
    @Column(name = "ipv6")
    private String ipv6;
    @Column(name = "device_cookie")
    private String deviceCookie;
    @Column(name = "sdk_ver")
    private String sdkVer;
    @Column(name = "os_ver")
    private String osVer;
    @Column(name = "os_name")
    private String osName;
    @Column(name = "device_model")
    private String deviceModel;
    @Column(name = "android_id")
    private String androidId;
    @Column(name = "sn")
    private String sn;
    @Column(name = "package_name")
    private String packageName;
    @Column(name = "app_ver")
    private String appVer;
    /**
     * Like the other String fields, stays null until its setter is called.
     */
    @Column(name = "phone_number")
    private String phoneNumber;
    @Column(name = "net_operator")
    private String netOperator;
    @Column(name = "imsi")
    private String imsi;
    @Column(name = "imei")
    private String imei;
    @Column(name = "icc_id")
    private String iccId;
    @Column(name = "mac")
    private String mac;
    @Column(name = "country")
    private String country;
    @Column(name = "ipv4")
    private String ipv4;
    @Column(name = "resolution")
    private String resolution;
    @Column(name = "language")
    private String language;
    @Column(name = "ga_id")
    private String gaId;
    @Column(name = "network_type")
    private String networkType;
    /**
     * An int, so it reads 0 when never set and an unset value cannot be told apart from 0.
     */
    @Column(name = "is_adult")
    private int isAdult;
    /**
     * lat and lng are doubles defaulting to 0.0, so a missing location looks the same as the point
     * 0, 0.
     */
    @Column(name = "lat")
    private double lat;
    @Column(name = "lng")
    private double lng;

    /**
     * Stores the value unchanged; callers own any formatting or validation.
     */
    public void setIpv6(String ipv6) {
        this.ipv6 = ipv6;
    }

    public void setDeviceCookie(String deviceCookie) {
        this.deviceCookie = deviceCookie;
    }

    public void setSdkVer(String sdkVer) {
        this.sdkVer = sdkVer;
    }

    public void setOsVer(String osVer) {
        this.osVer = osVer;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setAppVer(String appVer) {
        this.appVer = appVer;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setNetOperator(String netOperator) {
        this.netOperator = netOperator;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setIccId(String iccId) {
        this.iccId = iccId;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setIpv4(String ipv4) {
        this.ipv4 = ipv4;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setGaId(String gaId) {
        this.gaId = gaId;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    /**
     * Any int is accepted; no range check is made here.
     */
    public void setIsAdult(int isAdult) {
        this.isAdult = isAdult;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    /**
     * No range check, so values outside -180 to 180 are stored as given.
     */
    public void setLng(double lng) {
        this.lng = lng;
    }
}
