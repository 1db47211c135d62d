/*
 * Declares how payment results are reported: a success callback that carries a Bundle, a failure
 * callback that carries a numeric code and a message, string constants that can serve as Bundle
 * keys, and the nested FailCodes set.
 */
package com.wellevex.nosdk.callback;

import android.os.Bundle;

/**
 * 支付回调接口
 */
public interface SdkPaymentCallback {

    String KEY_SDK_ORDER_ID = "sdk_order_id";
    String KEY_ACCOUNT_ID = "aid";
    String KEY_PRICE = "price";
    String KEY_PRICE_CURRENCY_CODE = "price_currency_code";
    String KEY_GAME_EXT_INFO = "game_ext_info";
    String KEY_PAY_CHANNEL_PRODUCT_ID = "channel_product_id";

    /**
     * 支付成功
     * @param data 支付成功返回的数据
     */
    void onPaymentSuccess(Bundle data);

    /**
     * 支付失败
     * @param code 失败的错误码
     * @param errorMessage 失败信息
     */
    void onPaymentFailure(int code, String errorMessage);

    /**
     * These codes repeat 10007 to 10012 with the same values as in SDK_CALLBACK_CODES, so a code
     * taken from either set compares equal.
     */
    interface FailCodes {

        /**
         * 商品ID不存在
         */
        int PAY_ERROR_PRODUCT_NOT_EXIST = 10007;

        /**
         * 已经存在未完成订单
         */
        int PAY_ERROR_EXIST_UNFINISHED_ORDER = 10008;

        /**
         * 玩家取消支付
         */
        int PAY_ERROR_USER_CANCEL = 10009;

        /**
         * 一般错误
         */
        int PAY_ERROR = 10010;

        /**
         * 在支付时需要登录
         */
        int PAY_ERROR_REQUIRE_LOGIN = 10011;

        /**
         * 订单处理挂起
         */
        int PAY_ERROR_PENDING = 10012;

    }
}
