package com.netease.leihuo.tracker.constants;

/**
 * Currency codes; each constant's comment names the currency it denotes.
 */
public enum CurrencyUnit {
    CNY, // 人民币 元
    HKD, // 港元
    TWD, // 新台币 元
    USD, // 美元
    EUR // 欧元
}
