package com.wellevex.nosdk.callback;

import com.wellevex.nosdk.bean.FacebookUser;

import java.util.List;

/**
 * Facebook好友查询回调. after is the cursor of the next page, empty on the last one.
 */
public interface SdkQueryFacebookFriendsCallback {
    void onResult(List<FacebookUser> friends, String after, boolean hasMore);

    void onFailure(int code, String msg);
}
