/*
 * Builds an account record from a JSON object using the capitalized keys SdkUid, UName, ChannelID
 * and Platform; absent keys become empty strings or 0.
 */
package com.wellevex.nosdk.bean;

import org.json.JSONObject;

public class SdkAccount {
    private String sdkUid;
    private String userName;
    private int channelId;
    private String platform;

    public static SdkAccount fromJson(JSONObject jsonObject) {
        SdkAccount userInfo = new SdkAccount();
        userInfo.sdkUid = jsonObject.optString("SdkUid");
        userInfo.userName = jsonObject.optString("UName");
        userInfo.channelId = jsonObject.optInt("ChannelID");
        userInfo.platform = jsonObject.optString("Platform");
        return userInfo;
    }
}
