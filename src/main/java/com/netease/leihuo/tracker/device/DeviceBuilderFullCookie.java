/*
 * Runs the same steps as the full profile except the advertising ID. The cookie flag is true and
 * the adult flag is 0.
 */
package com.netease.leihuo.tracker.device;

import android.content.Context;

public final class DeviceBuilderFullCookie extends DeviceBuilder {

  /**
   * 构造
   *
   * @param context 设备上下文, 内部使用 android.content.Context#getApplicationContext 获取
   *     application scope context
   */
  public DeviceBuilderFullCookie(Context context) {
    super(context);
  }

  @Override
  public final void build() {
    fillOsName();
    fillOsVersion();
    fillSdkVersion();
    fillDeviceModel();
    fillAppInfo();
    fillAndroidId();
    fillSimInfo();
    fillResolution();
    fillMac();
    fillSerial();
    fillLanguage();
    fillNetworkType();
    fillAppInfo();
    setCookie(true);
    fillLocation();
    setAdult(false);
    fillCountry();
    fillIpv4();
  }
}
