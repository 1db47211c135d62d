/*
 * Runs the user-center flow that links third-party login channels to the current SDK account and
 * reports which channels are linked. fetchAccountInfo caches the server's per-channel account map
 * until the account changes or a refresh is forced. linkChannel creates the channel login on first
 * use, logs it out and then logs in. The shared login callback passes a successful login to
 * bindChannel, which calls the bind API. onBindSuccess then updates guest session data and
 * re-fetches account info to report the linked channel IDs. linkListener holds only the newest
 * linkChannel wrapper, so a second call redirects the results of a running link to the new
 * listener.
 */
package com.wellevex.nosdk.payment;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.wellevex.common.tool.DelegateFragment;
import com.wellevex.common.utils.LogUtils;
import com.wellevex.nosdk.R;
import com.wellevex.nosdk.analytics.AnalyticsFacade;
import com.wellevex.nosdk.analytics.ParamBuilder;
import com.wellevex.nosdk.bean.SdkAccount;
import com.wellevex.nosdk.bean.User;
import com.wellevex.nosdk.callback.OnLinkChannelListener;
import com.wellevex.nosdk.channel.ChannelType;
import com.wellevex.nosdk.channel.login.ChannelLogin;
import com.wellevex.nosdk.channel.login.impl.FacebookLogin;
import com.wellevex.nosdk.channel.login.impl.GoogleLogin;
import com.wellevex.nosdk.channel.login.impl.WellevexLoginChannel;
import com.wellevex.nosdk.identity.ResourceUtils;
import com.wellevex.nosdk.api.SdkApi;
import com.wellevex.nosdk.prefs.SessionPrefs;
import com.wellevex.nosdk.ui.LoadingDialog;
import com.wellevex.nosdk.callback.SDK_CALLBACK_CODES;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 账号绑定器，主要处理账号信息的获取、渠道账号的绑定
 */
public class AccountLinker {

    /**
     * Keyed by channel ID, parsed from the keys of the server's info object. The same instance is
     * passed to callbacks and is cleared and refilled on each refresh, so callers holding it see
     * later changes.
     */
    private Map<Integer, SdkAccount> accountInfoMap = new HashMap<>(); // 用户账号信息数据结构
    /**
     * Set to false after a successful fetch, and to true after a failed fetch or a successful
     * bind, which sends the next fetchAccountInfo to the server.
     */
    private boolean needsRefresh = true; // 需要刷新，默认为true，方便首次刷新
    /**
     * Compared with the current account ID to decide whether the cached map still belongs to the
     * signed-in user.
     */
    private String lastAccountId; // 上一次获取的accountId

    /**
     * Created once by ensureFragment and attached to the activity; it forwards activity results to
     * the Facebook and Google channels.
     */
    private DelegateFragment fragment;
    private Activity activity;

    /**
     * Built once by getChannelCallback and shared by every channel, since the callback receives
     * the channel type with each result.
     */
    private ChannelLogin.LoginCallback channelCallback;
    /**
     * Channel objects are created on the first link for their type and then reused.
     */
    private FacebookLogin facebookChannel;
    private GoogleLogin googleChannel;
    private WellevexLoginChannel wellevex163Channel;

    private LoadingDialog loadingDialog;
    private OnLinkChannelListener linkListener;

    /**
     * The activity hosts the loading dialog and the delegate fragment, and is passed to the
     * Wellevex163 channel.
     */
    public AccountLinker(Activity activity) {
        this.activity = activity;
    }

    /**
     * 取消Mattel163渠道的登录
     */
    public void cancelLogin() {
        // Only the Wellevex163 channel is logged out. Does nothing if that channel was never
        // created.
        if (wellevex163Channel != null) {
            wellevex163Channel.onLogout();
        }
    }

    /**
     * 获取绑定信息，结果从回调返回
     */
    public void fetchAccountInfo(final AccountInfoCallback callback) {
        if (callback == null) {
            return;
        }

        // 获取当前用户id，判断是否为同一用户
        String currentAccountId = SessionPrefs.getInstance().getCurrentUser().getAccountId();
        // Example: after a successful fetch for account A, a second call for A returns the cached
        // map with no request. If the user switched to B, or the last fetch failed, the request is
        // sent.
        if (!needsRefresh && TextUtils.equals(lastAccountId, currentAccountId)) {
            LogUtils.d("用户没切换，且已经成功获取数据，直接返回，不需要刷新请求 accountInfo");
            callback.onSuccess(accountInfoMap);
            return;
        }

        lastAccountId = currentAccountId;
        // Cleared before the request, so a failure leaves an empty map rather than the previous
        // account's data.
        accountInfoMap.clear();
        showLoading();
        SdkApi.fetchAccountInfo(SessionPrefs.getInstance().getToken(), new SdkApi.ResultListener() {
            @Override
            public void onSuccess(JSONObject data) {
                // 获取成功，可以去掉刷新标识
                needsRefresh = false;

                hideLoading();
                LogUtils.d("个人信息：" + data.toString());
                // If info is absent the map stays empty. Otherwise each key is parsed with
                // Integer.valueOf as a decimal channel ID.
                JSONObject info = data.optJSONObject("info");
                if (info != null) {
                    Iterator<String> iterator = info.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        accountInfoMap.put(Integer.valueOf(key), SdkAccount.fromJson(info.optJSONObject(key)));
                    }
                }

                // 数据解析完毕，准备返回给界面
                callback.onSuccess(accountInfoMap);
            }

            @Override
            public void onError(int code, String msg) {
                // 获取失败，开启刷新标识
                needsRefresh = true;

                hideLoading();
                LogUtils.d("code = " + code + ", msg = " + msg);
                callback.onFailure(code, msg);
            }
        });
    }

    /**
     * 请求绑定账号
     */
    public void linkChannel(final ChannelType channelType, final OnLinkChannelListener listener) {
        // Wraps the caller's listener so the loading dialog is dismissed before any result. It is
        // stored in a field because bind results arrive through the shared login callback and
        // bindChannel, which have no listener parameter.
        linkListener = new OnLinkChannelListener() {
            @Override
            public void onSuccess(int channelId, List<Integer> linkStatus) {
                hideLoading();
                listener.onSuccess(channelId, linkStatus);
            }

            @Override
            public void onFailure(int channelId, int msgCode, String msg) {
                hideLoading();
                listener.onFailure(channelId, msgCode, msg);
            }
        };

        // ensureFragment must run before the Facebook and Google channels are built, because they
        // take the fragment.
        showLoading();
        ensureFragment();

        ChannelLogin channelLogin = null;
        // Only Facebook, Google and Wellevex163 are handled; any other ChannelType leaves
        // channelLogin null and fails with code -1. Wellevex163 takes the activity, not the
        // fragment.
        switch (channelType) {
            case LOGIN_FACE_BOOK:
                if (facebookChannel == null) {
                    facebookChannel = new FacebookLogin(fragment);
                }
                channelLogin = facebookChannel;
                break;
            case LOGIN_GOOGLE_PLAY:
                if (googleChannel == null) {
                    googleChannel = new GoogleLogin(fragment);
                }
                channelLogin = googleChannel;
                break;
            case LOGIN_WELLEVEX_163:
                if (wellevex163Channel == null) {
                    wellevex163Channel = new WellevexLoginChannel(activity);
                }
                channelLogin = wellevex163Channel;
                break;
        }

        AnalyticsFacade.logSdkEvent("usercenter_link", ParamBuilder.buildChannelIdParams(channelType.getChannelId()));

        if (channelLogin == null) {
            if (linkListener != null) {
                linkListener.onFailure(channelType.getChannelId(), -1, "该渠道不支持绑定");
            }
        } else {
            final ChannelLogin loginChannel = channelLogin;
            // 先注销一遍渠道
            channelLogin.logout(new ChannelLogin.LogoutCallback() {
                @Override
                public void onLogout() {
                    // 发起登录，并且订阅登录结果
                    loginChannel.login(getChannelCallback());
                }
            });
        }
    }

    /**
     * 请求接口绑定渠道账号
     *
     * @param channelType 渠道信息
     * @param data        渠道登录返回的数据
     */
    private void bindChannel(final ChannelType channelType, final Map<String, Object> data) {
        LogUtils.d("请求接口绑定账号");

        // String.valueOf turns a missing entry into the text "null" rather than null: login data
        // without "token" sends accessToken "null".
        String channelUserId = String.valueOf(data.get("user_id"));
        String accessToken = String.valueOf(data.get("token"));

        showLoading();
        SdkApi.bindAccount(SessionPrefs.getInstance().getToken(), channelType.getChannelId(), channelUserId, accessToken, new SdkApi.ResultListener() {
            @Override
            public void onSuccess(JSONObject result) {
                hideLoading();

                AnalyticsFacade.logSdkEvent("usercenter_link_success", ParamBuilder.buildChannelIdParams(channelType.getChannelId()));
                LogUtils.d("绑定" + channelType.getText() + "成功");
                onBindSuccess(result, data, channelType);
            }

            @Override
            public void onError(int errorCode, String msg) {
                hideLoading();

                if (linkListener == null) {
                    return;
                }
                // Codes passed to the listener: 2 when the server reports 200004, and -1 for a
                // network error or any other error. Login failures use 1, and unsupported channels
                // also use -1.
                if (errorCode == 200004) { // 账号已存在
                    linkListener.onFailure(channelType.getChannelId(), 2, ResourceUtils.getString(R.string.n_sdk_link_fail_account_exist));
                } else if (errorCode == SDK_CALLBACK_CODES.NETWORK_ERROR) { // 网络异常
                    linkListener.onFailure(channelType.getChannelId(), -1, ResourceUtils.getString(R.string.n_sdk_network_error));
                } else {
                    linkListener.onFailure(channelType.getChannelId(), -1, ResourceUtils.getString(R.string.n_sdk_link_fail));
                }
            }
        });
    }

    /**
     * 绑定成功，后续处理
     *
     * @param data 绑定返回数据
     * @param loginData 渠道返回数据
     * @param channelType 渠道
     */
    private void onBindSuccess(JSONObject data, Map<String, Object> loginData, ChannelType channelType) {
        // 假如之前是游客，需要重制游客id，切换last登录渠道和更新token
        if (SessionPrefs.getInstance().getCurrentUser().getLoginChannel() == ChannelType.LOGIN_GUEST.getChannelId()) {
            // Only a guest session is promoted: the server's noToken and uname replace the guest's
            // values and the linked channel becomes the login channel. Channel profile fields
            // missing from loginData are stored as the text "null".
            LogUtils.d("更新缓存中的User数据");
            User user = SessionPrefs.getInstance().getCurrentUser();
            user.setToken(data.optString("noToken"));
            user.setUserName(data.optString("uname"));
            user.setLoginChannel(channelType.getChannelId());
            user.setChannelUserName(String.valueOf(loginData.get("user_name")));
            user.setChannelUserIconUrl(String.valueOf(loginData.get("user_icon_url")));
            user.setChannelUserFirstName(String.valueOf(loginData.get("user_first_name")));
            user.setChannelUserLastName(String.valueOf(loginData.get("user_last_name")));
            SessionPrefs.getInstance().setCurrentUser(user);


            LogUtils.d("绑定渠道前为游客，需要重制游客id，切换last登录渠道和更新token");
            // Clears the guest ID and records the new channel, profile and token as the last
            // login, so later sessions treat the user as a channel user. The token is saved
            // separately from the user object.
            SessionPrefs.getInstance().setGuestId("");
            SessionPrefs.getInstance().setLastLoginChannelUserName(user.getChannelUserName());
            SessionPrefs.getInstance().setLastLoginChannelUserFirstName(user.getChannelUserFirstName());
            SessionPrefs.getInstance().setLastLoginChannelUserLastName(user.getChannelUserLastName());
            SessionPrefs.getInstance().setLastLoginChannelUserIconUrl(user.getChannelUserIconUrl());

            SessionPrefs.getInstance().setLastLoginChannelId(channelType.getChannelId());
            SessionPrefs.getInstance().setToken(user.getToken());
        }

        if (linkListener == null) {
            return;
        }

        // 强制刷新账号信息，给监听器传回最新的绑定数据
        needsRefresh = true;
        // needsRefresh was forced to true just above, so this fetch always reaches the server even
        // though the account ID may be unchanged.
        fetchAccountInfo(new AccountInfoCallback() {
            @Override
            public void onSuccess(Map<Integer, SdkAccount> info) {
                // On success, the list contains every channel ID in the refreshed map, in HashMap
                // iteration order.
                List<Integer> channels = new ArrayList<>();
                if (info != null) {
                    channels.addAll(info.keySet());
                }
                linkListener.onSuccess(channelType.getChannelId(), channels);
            }

            @Override
            public void onFailure(int errorCode, String msg) {
                // A failed refresh still reports the link as successful, with a list holding only
                // the channel that was just linked, e.g. [channelId].
                List<Integer> channels = new ArrayList<>();
                channels.add(channelType.getChannelId());
                linkListener.onSuccess(channelType.getChannelId(), channels);
            }
        });
    }

    /**
     * Adds the headless fragment only once. It commits with state loss allowed and executes
     * pending transactions at once, so the fragment is attached by the time a channel login uses
     * it.
     */
    private void ensureFragment() {
        if (fragment == null) {
            fragment = new DelegateFragment();
            fragment.setOnActivityResultListener(new DelegateFragment.OnActivityResultListener() {
                @Override
                public void onActivityResult(int requestCode, int resultCode, Intent data) {
                    // Every result goes to both channels, so each must ignore request codes that
                    // are not its own.
                    if (facebookChannel != null) {
                        facebookChannel.onActivityResult(requestCode, resultCode, data);
                    }
                    if (googleChannel != null) {
                        googleChannel.onActivityResult(requestCode, resultCode, data);
                    }
                }
            });
            activity.getFragmentManager()
                    .beginTransaction()
                    .add(fragment, "AccountManagerDelegateFragment")
                    .commitAllowingStateLoss();
            activity.getFragmentManager().executePendingTransactions();
        }
    }

    private ChannelLogin.LoginCallback getChannelCallback() {
        if (channelCallback == null) {
            channelCallback = new ChannelLogin.LoginCallback() {
                @Override
                public void onSuccess(ChannelType channelType, Map<String, Object> data) {
                    // Login results from every channel arrive here; success moves straight on to
                    // the bind request.
                    LogUtils.d("登录成功：" + channelType.getText() + ", user_id = " + data.get("user_id"));
                    bindChannel(channelType, data);
                }

                @Override
                public void onFailure(ChannelType channelType, int code, String msg) {
                    LogUtils.d("登录失败：" + channelType.getText() + ", msg = " + msg);
                    String message = ResourceUtils.getString(R.string.n_sdk_link_fail);
                    // A cancelled login gets its own message; both cases report code 1.
                    if (code == SDK_CALLBACK_CODES.LOGIN_CANCEL) {
                        message = ResourceUtils.getString(R.string.n_sdk_link_cancel);
                    }
                    if (linkListener != null) {
                        linkListener.onFailure(channelType.getChannelId(), 1, message);
                    }
                }
            };
        }
        return channelCallback;
    }

    /**
     * The dialog is created on first use and reused; hideLoading does nothing if the dialog was
     * never created.
     */
    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(activity);
        }
        loadingDialog.show();
    }

    private void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * 账号绑定信息获取回调
     */
    public interface AccountInfoCallback {
        /**
         * Receives the shared accountInfoMap instance, not a copy.
         */
        void onSuccess(Map<Integer, SdkAccount> info);
        void onFailure(int errorCode, String message);
    }
}
