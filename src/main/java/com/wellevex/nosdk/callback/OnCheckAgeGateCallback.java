package com.wellevex.nosdk.callback;

/**
 * Results come back only as an integer code, with no message or data.
 */
public interface OnCheckAgeGateCallback {
    /**
     * Age gate回调
     * @param code 错误码
     * */
    void onResult(int code);
}
