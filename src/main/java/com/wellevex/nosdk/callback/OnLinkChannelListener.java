package com.wellevex.nosdk.callback;

import java.util.List;

/**
 * 联动接口回调
 */
public interface OnLinkChannelListener {
    /**
     * 联动失败：用户点击了Cancel
     */
    int ERROR_LINK_CANCEL = 1;
    /**
     * 联动失败：第三方平台账号已存在
     */
    int ERROR_LINK_ACCOUNT_HAD_EXIST = 2;
    /**
     * 未知错误
     */
    int ERROR_UNKNOWN = -1;

    /**
     * 联动成功回调
     * @param code 联动成功，返回的状态码
     * @param linkedChannels 已经联动好的渠道
     */
    void onSuccess(int code, List<Integer> linkedChannels);

    /**
     * 联动失败回调
     * @param channelType 联动渠道
     * @param errorCode 错误码
     * @param errorMsg 错误故障详情
     */
    void onFailure(int channelType, int errorCode, String errorMsg);
}
