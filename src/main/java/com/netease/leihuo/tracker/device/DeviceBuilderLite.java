/*
 * Light profile with no SIM, hardware identifiers, location or IPv4. It collects the advertising
 * ID, OS, app, resolution, network type, language and country. The cookie flag is false and the
 * adult flag is 1.
 */
package com.netease.leihuo.tracker.device;

import android.content.Context;

public final class DeviceBuilderLite extends DeviceBuilder {

  /**
   * 构造
   *
   * @param context 设备上下文, 内部使用 android.content.Context#getApplicationContext 获取
   *     application scope context
   */
  public DeviceBuilderLite(Context context) {
    super(context);
  }

  @Override
  public final void build() {
    fillAdvertisingId();
    setCookie(false);
    setAdult(true);
    fillOsName();
    fillOsVersion();
    fillOsVersion();
    fillSdkVersion();
    fillAppInfo();
    fillResolution();
    fillNetworkType();
    fillAppInfo();
    fillLanguage();
    fillCountry();
  }
}
