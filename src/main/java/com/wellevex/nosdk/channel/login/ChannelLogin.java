package com.wellevex.nosdk.channel.login;

import com.wellevex.nosdk.channel.ChannelType;

import java.util.Map;

/**
 * 渠道登录接口抽象
 */
public interface ChannelLogin {

    /**
     * The result arrives through the callback, possibly later. The implementations here report
     * failures through it rather than throwing.
     */
    void login(LoginCallback listener);

    /**
     * The implementations shown accept a null callback and check it before calling onLogout.
     */
    void logout(LogoutCallback listener);

    /**
     * 登录结果的回调
     */
    interface LoginCallback {
        /**
         * 登录成功
         * @param channelType 登录渠道
         * @param data 各个渠道返回的数据会不一样
         *             <p> <b>对于Facebook: </b> </p>
         *             <p>token(String):用户授权token</p>
         *             <p>user_id(String)：用户ID</p>
         *             <p>user_name(String): 用户名</p>
         *             <p>user_first_name(String): 名</p>
         *             <p>user_last_name(String): 姓</p>
         *             <p>user_icon_url(String): 用户头像</p>
         *             <p> <b>对于Google Play: </b></p>
         *             <p>token(String):用户授权token</p>
         *             <p>user_id(String)：用户ID</p>
         *             <p>user_name(String): 用户名</p>
         *             <p>user_icon_url(String): 用户头像</p>
         *             <p> <b>对于Guest: </b></p>
         *             <p>token(String):用户授权token</p>
         *             <p>user_id(String)：用户ID</p>
         *             <p>user_name(String): 用户名</p>
         *             <p>box_data(JSONArray): box数据</p>
         *
         */
        void onSuccess(ChannelType channelType, Map<String, Object> data);

        /**
         * 登录失败
         * @param channelType 登录渠道
         * @param errorCode 错误码
         * @param errorMessage 错误信息
         */
        void onFailure(ChannelType channelType, int errorCode, String errorMessage);
    }

    /**
     * 退出登录的回调
     */
    interface LogoutCallback {
        /**
         * Carries no status; it only signals that logout handling has finished.
         */
        void onLogout();
    }
}
