/*
 * Maps numeric channel IDs to login and payment channel constants, and each constant holds its ID
 * and a display label. Lookup by ID goes through getChannel, which both getChannelText and the
 * JSON parsing reuse. An ID that getChannel does not resolve is therefore unknown everywhere: text
 * lookup returns a fallback label and list parsing skips the entry.
 */
package com.wellevex.nosdk.channel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 渠道的ID定义:
 * 0: 游客登录
 * 1：FaceBook
 * 2: 账号登录
 * 5：Google Play
 * 8：Google Pay支付
 */
public enum ChannelType {
    /**
     * 游客登录，指通过游客方式登录
     */
    LOGIN_GUEST(0, "游客"),
    /**
     * FaceBook登录
     */
    LOGIN_FACE_BOOK(1, "Facebook"),
    /**
     * ID为2的渠道登录
     */
    LOGIN_WELLEVEX_163(2, "Studio Account"),
    /**
     * Google Play登录
     */
    LOGIN_GOOGLE_PLAY(5, "Google Play"),
    /**
     * Google Pay支付
     */
    PAY_GOOGLE_PAY_BILLING(8,"Google Pay Billing");

    // 渠道ID
    private int channelId;
    // 渠道描述
    private String text;

    ChannelType(int channelId, String text) {
        this.channelId = channelId;
        this.text = text;
    }

    public int getChannelId() {
        return channelId;
    }

    public String getText() {
        return text;
    }

    /**
     * 根据渠道ID查询到对应的渠道类型
     * @param channelId 渠道ID
     * @return ChannelType
     */
    public static ChannelType getChannel(int channelId) {
        // Only IDs 0, 1, 2 and 5 resolve. Any other ID, including 8, returns null, so callers must
        // check for null.
        switch (channelId) {
            case 0:
                return LOGIN_GUEST;
            case 1:
                return LOGIN_FACE_BOOK;
            case 2:
                return LOGIN_WELLEVEX_163;
            case 5:
                return LOGIN_GOOGLE_PLAY;
            default:
                return null;
        }
    }

    /**
     * 根据渠道ID查询到对应的渠道描述
     * @param channelId 渠道ID
     * @return 渠道描述
     */
    public static String getChannelText(int channelId) {
        ChannelType type = getChannel(channelId);
        return type == null ? "未知渠道" : type.text;
    }

    /**
     * Returns null for a null array. Otherwise it returns a list that keeps only the resolvable
     * entries, in order; for example, [{"channelID":1},{"id":2},{"channelID":8}] yields
     * [LOGIN_FACE_BOOK].
     */
    public static List<ChannelType> format(JSONArray array) {
        if (array == null) {
            return null;
        }
        List<ChannelType> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            ChannelType type = format(obj);
            if (type != null) {
                list.add(type);
            }
        }
        return list;
    }

    private static ChannelType format(JSONObject object) {
        // optInt gives 0 for a missing key, and 0 would resolve to LOGIN_GUEST, so objects without
        // channelID are rejected first.
        if (object == null || (!object.has("channelID"))) {
            return null;
        }
        return getChannel(object.optInt("channelID"));
    }
}
