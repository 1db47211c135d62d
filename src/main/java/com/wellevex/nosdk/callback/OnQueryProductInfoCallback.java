package com.wellevex.nosdk.callback;

import com.wellevex.nosdk.bean.ProductInfo;

import java.util.List;

/**
 * These codes, -1 and 0, are separate from the 10000-range codes in SDK_CALLBACK_CODES.
 */
public interface OnQueryProductInfoCallback {

    /**
     * 查询失败
     */
    int CODE_QUERY_FAIL = -1;
    /**
     * 查询到的商品列表为空
     */
    int CODE_PRODUCT_LIST_EMPTY = 0;

    /**
     * 成功回调
     * @param list 商品列表
     */
    void onSuccess(List<ProductInfo> list);

    /**
     * 失败回调
     * @param code 错误码
     * @param message 错误信息
     */
    void onFailure(int code, String message);
}
