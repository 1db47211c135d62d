/*
 * Signs in through Google Sign-In for games and reports through ChannelLogin's callbacks. It asks
 * for an ID token, email, profile, the Games lite scope and the Drive app folder. init runs in the
 * constructor and decides whether the channel is usable, which needs Google login enabled in
 * GameConfig and a web client ID in the manifest meta-data. login launches the sign-in intent with
 * request code 2001, and the host must pass its onActivityResult here. That path resolves the
 * account, then fetches the current Games player, then reports success, with loginCallback as the
 * state shared across this asynchronous chain.
 */
package com.wellevex.nosdk.channel.login.impl;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.wellevex.common.utils.LogUtils;
import com.wellevex.common.utils.ManifestUtils;
import com.wellevex.nosdk.bean.GameConfig;
import com.wellevex.nosdk.callback.SDK_CALLBACK_CODES;
import com.wellevex.nosdk.channel.ChannelType;
import com.wellevex.nosdk.channel.login.ChannelLogin;

import java.util.HashMap;
import java.util.Map;

/**
 * Google Play登录实现
 */
public class GoogleLogin implements ChannelLogin {

    private Activity activity;
    private Fragment fragment;
    private LoginCallback loginCallback;
    private boolean enabled;
    private GoogleSignInOptions signInOptions;

    public GoogleLogin(android.app.Fragment fragment) {
        this.fragment = fragment;
        init(this.fragment.getActivity());
    }

    private void init(Context context) {
        // If the web client ID is missing, enabled is forced to false and signInOptions stays
        // null, so login and logout take their disabled paths.
        enabled = GameConfig.getInstance().isGoogleLoginEnabled();
        String webClientId = ManifestUtils.getApplicationMetaDataStringValue(context,
                "com.wellevex.nosdk.google.WEB_CLIENT_ID");
        LogUtils.d("webClientId = " + webClientId);
        if(TextUtils.isEmpty(webClientId)) {
            LogUtils.e("请先在Manifest中正确配置com.wellevex.nosdk.google.WEB_CLIENT_ID");
            enabled = false;
            LogUtils.e("该游戏关闭了谷歌登录功能！无法进行谷歌登录！");
            return;
        }

        // DEFAULT_GAMES_SIGN_IN is the base, and requestIdToken with the web client ID supplies
        // the ID token that is later put into the result map as token.
        signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestIdToken(webClientId)
                .requestEmail()
                .requestProfile()
                .requestScopes(Games.SCOPE_GAMES_LITE)
                .requestScopes(Drive.SCOPE_APPFOLDER)
                .build();
    }

    @Override
    public void login(LoginCallback loginCallback) {
        // Stored before the enabled check. A disabled channel fails at once with INTERNAL_ERROR
        // and launches nothing.
        this.loginCallback = loginCallback;
        if(!enabled) {
            this.loginCallback.onFailure(ChannelType.LOGIN_GOOGLE_PLAY, SDK_CALLBACK_CODES.INTERNAL_ERROR,
                    "该游戏关闭了谷歌登录功能！无法进行谷歌登录！");
            return;
        }

        startSignIn();
    }

    @Override
    public void logout(final LogoutCallback logoutCallback) {
        // When the channel is disabled there is no sign-in client, so onLogout is called directly.
        if(!enabled) {
            if(logoutCallback != null) {
                logoutCallback.onLogout();
            }
            return;
        }
        GoogleSignInClient client = null;
        if(activity != null) {
            client = GoogleSignIn.getClient(activity, signInOptions);
        }else if(fragment != null) {
            client = GoogleSignIn.getClient(fragment.getActivity(), signInOptions);
        }
        if(client == null) {
            return;
        }
        // onLogout waits for the sign-out task and fires whether or not the task succeeded.
        client.signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                LogUtils.d("谷歌logout成功");
                if(logoutCallback != null) {
                    logoutCallback.onLogout();
                }
            }
        });
    }

    /**
     * Results with request codes other than 2001 are ignored, so the host can forward every
     * activity result here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 2001: 谷歌登录的请求码
        if(2001 == requestCode) {
            LogUtils.d("谷歌登录收到onActivityResult回调");
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in failed or was cancelled. The status code
            // is only logged, and callers receive LOGIN_FAIL.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            handleSignInAccount(account);
        } catch (ApiException e) {
            LogUtils.e("signInResult:failed code=" + e.getStatusCode() + ", msg = " + GoogleSignInStatusCodes.getStatusCodeString(e.getStatusCode()));
            loginCallback.onFailure(ChannelType.LOGIN_GOOGLE_PLAY, SDK_CALLBACK_CODES.LOGIN_FAIL, "Google login fail.");
        }
    }

    private void startSignIn() {
        if (activity != null) {
            GoogleSignInClient client = GoogleSignIn.getClient(activity, signInOptions);
            // 由onActivityResult回调
            activity.startActivityForResult(client.getSignInIntent(), 2001);
        }else if(fragment != null) {
            GoogleSignInClient client = GoogleSignIn.getClient(fragment.getActivity(), signInOptions);
            // 由onActivityResult回调
            fragment.startActivityForResult(client.getSignInIntent(), 2001);
        }
    }

    /**
     * A null account is treated as a failed login and reported as LOGIN_FAIL.
     */
    private void handleSignInAccount(final GoogleSignInAccount account) {
        if(account == null) {
            loginCallback.onFailure(ChannelType.LOGIN_GOOGLE_PLAY, SDK_CALLBACK_CODES.LOGIN_FAIL, "Google login fail.");
            return;
        }
        // 这里不管查询玩家信息成功还是失败都在这里回调
        Activity hostActivity = activity;
        // Prefers the activity field and falls back to the fragment's activity as the host for the
        // Games client.
        if (hostActivity == null) {
            hostActivity = fragment.getActivity();
        }
        LogUtils.d("谷歌登录成功");
        // Success is reported once the player query completes, whether it succeeded or not. A
        // failed query leaves out user_name and user_icon_url.
        Games.getPlayersClient((Context) hostActivity, account)
                .getCurrentPlayer()
                .addOnCompleteListener(new OnCompleteListener<Player>() {
                    @Override
                    public void onComplete(@NonNull Task<Player> task) {
                        Map<String, Object> result = new HashMap<>();
                        result.put("token", account.getIdToken());
                        result.put("user_id", account.getId());
                        if(task != null && task.isSuccessful()) {
                            Player player = task.getResult();
                            result.put("user_name", player.getDisplayName());
                            result.put("user_icon_url", player.getIconImageUrl());
                        }
                        // 日志中不输出token
                        Map<String, Object> logResult = new HashMap<>(result);
                        // The token is removed only from the logged copy, not from the map passed
                        // to onSuccess.
                        logResult.remove("token");
                        LogUtils.d("result = " + logResult.toString());
                        loginCallback.onSuccess(ChannelType.LOGIN_GOOGLE_PLAY, result);
                    }
                });
    }
}
