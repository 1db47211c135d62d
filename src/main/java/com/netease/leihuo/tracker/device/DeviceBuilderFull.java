/*
 * Full collection profile: OS, app, device and SIM identifiers, MAC and IPv6, location,
 * advertising ID, country and IPv4. The cookie flag is false and the adult flag is 1.
 */
package com.netease.leihuo.tracker.device;

import android.content.Context;

public final class DeviceBuilderFull extends DeviceBuilder {

  /**
   * 构造
   *
   * @param context 设备上下文, 内部使用 android.content.Context#getApplicationContext 获取
   *     application scope context
   */
  public DeviceBuilderFull(Context context) {
    super(context);
  }

  @Override
  public final void build() {
    fillOsName();
    fillOsVersion();
    fillOsVersion();
    fillSdkVersion();
    fillAppInfo();
    fillAndroidId();
    fillSimInfo();
    fillDeviceModel();
    fillResolution();
    fillMac();
    fillSerial();
    fillLanguage();
    fillNetworkType();
    fillAppInfo();
    setCookie(false);
    fillLocation();
    setAdult(true);
    fillAdvertisingId();
    fillCountry();
    fillIpv4();
  }
}
