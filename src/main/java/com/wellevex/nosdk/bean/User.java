/*
 * Holds the signed-in user's account id, user name, token and login channel, plus the profile
 * fields from that channel, all set and read through plain accessors. The age type is not stored
 * here: getUserAgeType reads the age-rating entry from the SessionPrefs singleton on every call.
 */
package com.wellevex.nosdk.bean;

import com.wellevex.nosdk.prefs.SessionPrefs;

public class User {

    /**
     * Login channel codes: they run 0, 1, 2 and 5, so 3 and 4 are not among them and the set is
     * not a contiguous range.
     */
    public static final int LOGIN_GUEST = 0;
    public static final int LOGIN_FACE_BOOK = 1;
    public static final int LOGIN_WELLEVEX163 = 2;
    public static final int LOGIN_GOOGLE_PLAY = 5;

    private String accountId;
    private String userName;
    private String token;
    /**
     * Defaults to 0, the same value as LOGIN_GUEST, when never set.
     */
    private int loginChannel;
    private String channelUserName;
    private String channelUserIconUrl;
    private String channelUserFirstName;
    private String channelUserLastName;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getLoginChannel() {
        return loginChannel;
    }

    public void setLoginChannel(int loginChannel) {
        this.loginChannel = loginChannel;
    }

    public String getChannelUserName() {
        return channelUserName;
    }

    public void setChannelUserName(String userName) {
        this.channelUserName = userName;
    }

    public String getChannelUserIconUrl() {
        return channelUserIconUrl;
    }

    public void setChannelUserIconUrl(String channelUserIconUrl) {
        this.channelUserIconUrl = channelUserIconUrl;
    }

    public String getChannelUserFirstName() {
        return channelUserFirstName;
    }

    public void setChannelUserFirstName(String channelUserFirstName) {
        this.channelUserFirstName = channelUserFirstName;
    }

    public String getChannelUserLastName() {
        return channelUserLastName;
    }

    public void setChannelUserLastName(String channelUserLastName) {
        this.channelUserLastName = channelUserLastName;
    }

    public int getUserAgeType() {
        // Reads the current saved entry on each call, so the result follows any change to the
        // stored age info without touching this object.
        AgeRating ageRating = SessionPrefs.getInstance().getAgeInfo();
        // -1 when nothing is saved, matching AgeRating's own default for a missing type.
        return ageRating != null ? ageRating.getType() : -1;
    }

    @Override
    public String toString() {
        // Lists every field, token included, in declaration order.
        return "User{" +
                "accountId='" + accountId + '\'' +
                ", userName='" + userName + '\'' +
                ", token='" + token + '\'' +
                ", loginChannel=" + loginChannel +
                ", channelUserName='" + channelUserName + '\'' +
                ", channelUserIconUrl='" + channelUserIconUrl + '\'' +
                ", channelUserFirstName='" + channelUserFirstName + '\'' +
                ", channelUserLastName='" + channelUserLastName + '\'' +
                '}';
    }
}
