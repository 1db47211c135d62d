/*
 * Runnable that scanInterfaces runs inside runSafely. It lists every network interface and calls
 * the builder's collectIpv6 for each one with a non-empty name, so the builder keeps the last
 * qualifying IPv6 address across all interfaces. If listing the interfaces fails, the scan ends
 * without changing anything.
 */
package com.netease.leihuo.tracker.device;

import android.text.TextUtils;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

final class NetworkInterfaceTask implements Runnable {
    final DeviceBuilder builder;

    NetworkInterfaceTask(DeviceBuilder builder) {
        this.builder = builder;
    }

    @Override
    public final void run() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : interfaces) {
                String name = networkInterface.getName();
                if (TextUtils.isEmpty(name)) {
                    continue;
                }
                builder.collectIpv6(networkInterface);
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }
}
