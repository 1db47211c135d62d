/*
 * Same light step set as DeviceBuilderLite, but with the cookie flag true and the adult flag 0.
 */
package com.netease.leihuo.tracker.device;

import android.content.Context;

public final class DeviceBuilderLiteCookie extends DeviceBuilder {

  /**
   * 构造
   *
   * @param context 设备上下文, 内部使用 android.content.Context#getApplicationContext 获取
   *     application scope context
   */
  public DeviceBuilderLiteCookie(Context context) {
    super(context);
  }

  @Override
  public final void build() {
    fillAdvertisingId();
    setCookie(true);
    setAdult(false);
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
