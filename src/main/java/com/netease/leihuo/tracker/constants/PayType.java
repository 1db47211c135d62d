/*
 * Payment methods, each carrying a fixed integer code that getType returns.
 */
package com.netease.leihuo.tracker.constants;

/**
 * 支付方式
 */
public enum PayType {
    AliPay(1), WeChatPay(2), Other(0);

    private int type;

    PayType(int type) {
        this.type = type;
    }

    public final int getType() {
        return type;
    }
}
