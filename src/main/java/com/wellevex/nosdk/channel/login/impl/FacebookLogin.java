/*
 * Runs Facebook login through the Facebook SDK's LoginManager, reports results through
 * ChannelLogin's callbacks, and pages through the user's friend list. The constructor registers
 * one LoginManager callback, which delivers each outcome to whichever LoginCallback the last login
 * call stored. The host must forward onActivityResult so that CallbackManager can finish the login
 * flow. A successful login ends in fetchUserProfile whether it came from a still-valid cached
 * token or from a fresh dialog; that method queries the Graph API and hands the token, the user ID
 * and any profile fields to the callback. When GameConfig disables Facebook login, nothing is
 * registered and login fails at once.
 */
package com.wellevex.nosdk.channel.login.impl;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.wellevex.common.utils.LogUtils;
import com.wellevex.nosdk.R;
import com.wellevex.nosdk.bean.FacebookUser;
import com.wellevex.nosdk.bean.GameConfig;
import com.wellevex.nosdk.callback.SDK_CALLBACK_CODES;
import com.wellevex.nosdk.callback.SdkQueryFacebookFriendsCallback;
import com.wellevex.nosdk.channel.ChannelType;
import com.wellevex.nosdk.channel.login.ChannelLogin;
import com.wellevex.nosdk.identity.ResourceUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Facebook登录实现
 */
public class FacebookLogin implements ChannelLogin {

    private Activity activity;
    private Fragment fragment;
    /**
     * Set on each login call and shared by the registered LoginManager callback and
     * fetchUserProfile, so a later login replaces the receiver of any pending result.
     */
    private LoginCallback loginCallback;
    /**
     * Read once at construction from GameConfig. When it is false, callbackManager stays null, and
     * login, logout and onActivityResult skip the Facebook SDK.
     */
    private boolean enabled;
    private CallbackManager callbackManager;

    public FacebookLogin(Fragment fragment) {
        this.fragment = fragment;
        registerCallback();
    }

    private void registerCallback() {
        enabled = GameConfig.getInstance().isFacebookLoginEnabled();
        if(!enabled) {
            LogUtils.e("没有开启Facebook登录，无法使用Facebook登录功能。");
            return;
        }
        callbackManager = CallbackManager.Factory.create();
        // This registration is global to LoginManager. Success continues to the profile request,
        // while cancel maps to LOGIN_CANCEL and error maps to LOGIN_FAIL.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                fetchUserProfile(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                loginCallback.onFailure(ChannelType.LOGIN_FACE_BOOK, SDK_CALLBACK_CODES.LOGIN_CANCEL,
                        ResourceUtils.getString(R.string.n_sdk_login_cancel));
            }

            @Override
            public void onError(FacebookException exception) {
                loginCallback.onFailure(ChannelType.LOGIN_FACE_BOOK, SDK_CALLBACK_CODES.LOGIN_FAIL,
                        exception.toString()
                );
            }
        });

    }

    @Override
    public void login(LoginCallback callback) {
        if(callback == null) {
            LogUtils.e("Facebook登录-OnChannelLoginListener 为null");
            return;
        }
        // Reports INTERNAL_ERROR before the callback is stored, so a disabled channel never starts
        // a dialog.
        if(!enabled) {
            callback.onFailure(ChannelType.LOGIN_FACE_BOOK, SDK_CALLBACK_CODES.INTERNAL_ERROR,
                    "没有添加Facebook的登录依赖库，无法使用Facebook登录功能。");
            return;
        }
        loginCallback = callback;

        // 校验token的过期性
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // A cached, unexpired token skips the login dialog and goes straight to the profile
        // request.
        boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
        if(isLoggedIn) {
            LogUtils.d("Facebook accessToken还没过期");
            fetchUserProfile(accessToken);
        }else {
            // The dialog's result arrives later through onActivityResult and the callback
            // registered in the constructor.
            if (activity != null) {
                LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile",
                        "user_friends"));
            }else if (fragment != null) {
                LoginManager.getInstance().logInWithReadPermissions(fragment, Arrays.asList("public_profile",
                        "user_friends"));
            }
        }
    }

    @Override
    public void logout(LogoutCallback logoutCallback) {
        // The callback is notified even when Facebook login is disabled, so a non-null callback
        // always receives onLogout.
        if(enabled) {
            LoginManager.getInstance().logOut();
        }
        if(logoutCallback != null) {
            logoutCallback.onLogout();
        }
    }

    private void fetchUserProfile(final AccessToken accessToken) {
        // Token and user ID come from the access token itself, so they are present even if the
        // Graph response cannot be parsed.
        final Map<String, Object> userInfo = new HashMap<>();
        userInfo.put("token", accessToken.getToken());
        userInfo.put("user_id", accessToken.getUserId());
        // 这里查询了用户信息
        GraphRequest request = new GraphRequest(accessToken, accessToken.getUserId(),
                null, HttpMethod.GET, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                LogUtils.d(response.toString());
                // 解析返回内容
                FacebookUser user = FacebookUser.format(response.getJSONObject());
                // When the response cannot be parsed, success is still reported, with only token
                // and user_id in the map.
                if(user != null) {
                    userInfo.put("user_name", user.getName());
                    userInfo.put("user_first_name", user.getFirstName());
                    userInfo.put("user_last_name", user.getLastName());
                    userInfo.put("user_icon_url", user.getPictureUrl());
                }
                // 日志中不输出token
                Map<String, Object> logInfo = new HashMap<>(userInfo);
                logInfo.remove("token");
                LogUtils.d(logInfo.toString());
                loginCallback.onSuccess(ChannelType.LOGIN_FACE_BOOK, userInfo);
            }
        });
        Bundle requestParams = new Bundle();
        requestParams.putString("fields", "id,name,first_name,last_name,picture.width(256).height(256)");
        request.setParameters(requestParams);
        request.executeAsync();
    }

    /**
     * Queries one page of friends and logs in first when there is no valid token. pageAfter is the
     * cursor from a previous result; pass empty or null for the first page.
     */
    public void queryFriends(final int limit, final String pageAfter, final SdkQueryFacebookFriendsCallback callback) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
        if(!isLoggedIn) {
            // 需要先登录
            LogUtils.d("token过期，先登录");
            login(new LoginCallback() {
                @Override
                public void onSuccess(ChannelType channelType, Map<String, Object> data) {
                    LogUtils.d("登录成功，调用api获取好友列表");
                    requestFriends(limit, pageAfter, callback);
                }

                @Override
                public void onFailure(ChannelType channelType, int errorCode, String errorMessage) {
                    callback.onFailure(SDK_CALLBACK_CODES.LOGIN_FAIL, "Facebook login fail");
                }
            });
        }else {
            LogUtils.d("token没过期，直接查询");
            requestFriends(limit, pageAfter, callback);
        }
    }

    private void requestFriends(final int limit, final String pageAfter, final SdkQueryFacebookFriendsCallback callback) {
        GraphRequest request = GraphRequest.newMyFriendsRequest(AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONArrayCallback() {
                    @Override
                    public void onCompleted(JSONArray jsonArray, GraphResponse graphResponse) {
                        LogUtils.d(graphResponse.toString());
                        JSONObject responseObject = graphResponse.getJSONObject();
                        // A missing JSON body means the request failed, so the Graph error's code
                        // and message are passed through.
                        if (responseObject == null) {
                            callback.onFailure(graphResponse.getError().getErrorCode(),
                                    graphResponse.getError().getErrorMessage());
                        }else {
                            JSONObject pagingObject = responseObject.optJSONObject("paging");
                            String after = "";
                            // Both a next link and cursors are required, so the last page reports
                            // an empty cursor and false as the third argument even when cursors
                            // are present.
                            if(pagingObject != null && pagingObject.has("cursors") && pagingObject.has("next")) {
                                after = pagingObject.optJSONObject("cursors").optString("after");
                            }
                            callback.onResult(FacebookUser.format(jsonArray), after, !TextUtils.isEmpty(after));
                        }
                    }
                });
        // Negative limits fall back to 10, so -1 sends "10". Zero and positive values are sent
        // unchanged.
        int pageLimit = limit < 0 ? 10 : limit; // 默认值为10
        Bundle requestParams = new Bundle();
        requestParams.putString("limit", String.valueOf(pageLimit));
        requestParams.putString("fields", "picture.width(256).height(256),id,name,first_name,last_name");
        // after is added only when a cursor was given, so a null or empty pageAfter fetches the
        // first page.
        if(!TextUtils.isEmpty(pageAfter)) {
            LogUtils.d("从pageAfter开始查询： " + pageAfter);
            requestParams.putString("pretty", "0");
            requestParams.putString("after", pageAfter);
        }
        request.setParameters(requestParams);
        request.executeAsync();
    }
    /**
     * Must be called from the host's onActivityResult, otherwise the login dialog's result never
     * reaches the registered callback.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass the activity result to the Facebook SDK. When disabled there is no callbackManager.
        if(enabled) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
}
