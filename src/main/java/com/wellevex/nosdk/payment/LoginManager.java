/*
 * Drives SDK login for one Activity: an age gate, then a stored-token login, then guest login, a
 * channel chooser, or a direct channel login. Channel logins report to one shared listener; guest
 * results become a User directly while other channels are verified with the server. Every success
 * passes through onLoginSuccess, which may ask for privacy consent before saving the session,
 * showing a banner, uploading age status and calling the caller's callback. Failures go through
 * onLoginFailure, whose outcome depends on tokenLoginInProgress, and a UI-less fragment routes
 * activity results to the Facebook and Google channels.
 */
package com.wellevex.nosdk.payment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.wellevex.common.tool.DelegateFragment;
import com.wellevex.common.utils.LogUtils;
import com.wellevex.common.utils.ToastUtils;
import com.wellevex.nosdk.R;
import com.wellevex.nosdk.analytics.AnalyticsFacade;
import com.wellevex.nosdk.analytics.ParamBuilder;
import com.wellevex.nosdk.api.SdkApi;
import com.wellevex.nosdk.bean.AgeRating;
import com.wellevex.nosdk.bean.BoxInfo;
import com.wellevex.nosdk.bean.LoginMode;
import com.wellevex.nosdk.bean.User;
import com.wellevex.nosdk.callback.SdkLoginCallback;
import com.wellevex.nosdk.callback.SdkQueryFacebookFriendsCallback;
import com.wellevex.nosdk.channel.ChannelHandler;
import com.wellevex.nosdk.channel.ChannelType;
import com.wellevex.nosdk.channel.login.ChannelLogin;
import com.wellevex.nosdk.channel.login.impl.FacebookLogin;
import com.wellevex.nosdk.channel.login.impl.GoogleLogin;
import com.wellevex.nosdk.channel.login.impl.GuestLogin;
import com.wellevex.nosdk.channel.login.impl.WellevexLoginChannel;
import com.wellevex.nosdk.constants.ErrorMessages;
import com.wellevex.nosdk.identity.AgeVerifier;
import com.wellevex.nosdk.identity.ResourceUtils;
import com.wellevex.nosdk.prefs.SessionPrefs;
import com.wellevex.nosdk.ui.LoadingDialog;
import com.wellevex.nosdk.ui.LoginDialog;
import com.wellevex.nosdk.ui.PrivacyDialog;
import com.wellevex.nosdk.callback.SDK_CALLBACK_CODES;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginManager {

    /**
     * Read only by login(); setLoginMode ignores null, so this default stays until a non-null mode
     * is set.
     */
    private LoginMode loginMode = LoginMode.PLATFORM_LOGIN_MODE;

    /**
     * Continuation that autoLogin runs only when the token login fails; a successful token login
     * ends the flow instead.
     */
    private interface LoginDoneCallback {
        void onDone();
    }

    /**
     * Stored when a flow starts and used by onLoginSuccess and onLoginFailure; the early Activity
     * checks in login and loginWithChannel report to the passed callback without storing it.
     */
    private SdkLoginCallback loginCallback;
    /**
     * While true, non-parameter failures reopen the channel chooser instead of reaching the
     * callback; login() sets it after the age check and clears it on its guest paths, and
     * loginWithChannel and a back press on the chooser clear it.
     */
    private boolean tokenLoginInProgress = false;

    private Activity activity;
    private DelegateFragment delegateFragment;

    private LoginDialog channelChooserDialog;
    private LoadingDialog loadingDialog;

    /**
     * One listener shared by every channel, created on first use by getChannelLoginListener.
     */
    private ChannelLogin.LoginCallback channelLoginListener;
    private WellevexLoginChannel officialChannel;
    private FacebookLogin facebookChannel;
    private GoogleLogin googlePlayChannel;
    private GuestLogin guestChannel;

    /**
     * Parsed from a login result and read by onLoginSuccess to decide on the consent dialog;
     * cleared when the success flow finishes.
     */
    private Map<Integer, BoxInfo> boxDataMap;

    public LoginManager(Activity activity) {
        this.activity = activity;

        // A fragment with no UI is added to the Activity so channel flows that start other
        // activities get their results here, forwarded to each social channel that has been
        // created.
        delegateFragment = new DelegateFragment();
        delegateFragment.setOnActivityResultListener(new DelegateFragment.OnActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                if (facebookChannel != null) {
                    facebookChannel.onActivityResult(requestCode, resultCode, data);
                }
                if (googlePlayChannel != null) {
                    googlePlayChannel.onActivityResult(requestCode, resultCode, data);
                }
            }
        });
        FragmentManager fm = activity.getFragmentManager();
        fm.beginTransaction().add(delegateFragment,
                "Delegate").commitAllowingStateLoss();
        // Runs the add at once so the fragment is attached before any channel is handed it.
        fm.executePendingTransactions();
    }

    /**
     * showLoading and dismissLoading share one lazily created dialog, shown around both server
     * requests.
     */
    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(activity);
        }
        loadingDialog.show();
    }

    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    public void setLoginMode(LoginMode loginMode) {
        LogUtils.d("setLoginMode, loginMode = " + (loginMode == null ? null : loginMode.toString()));
        if (loginMode != null) {
            this.loginMode = loginMode;
        }
    }

    /**
     * The Activity checks run before the asynchronous age gate; the callback is stored only once
     * the gate answers, so until then an earlier flow's callback stays in place.
     */
    public void login(final SdkLoginCallback callback) {
        if (activity == null) {
            callback.onFailure(SDK_CALLBACK_CODES.PARAM_ERROR, "Game MainActivity can not be null!");
            return;
        }
        if (activity.isFinishing()) {
            callback.onFailure(SDK_CALLBACK_CODES.PARAM_ERROR, "Game MainActivity has already finish!");
            return;
        }

        AgeVerifier.checkAgeGate(activity, new AgeVerifier.AgeCallback() {
            @Override
            public void onAgeChecked(final boolean adult) {
                LoginManager.this.loginCallback = callback;
                // Marks the token phase: on the chooser path this stays true, so a failed channel
                // pick reopens the chooser rather than ending the login.
                LoginManager.this.tokenLoginInProgress = true;

                // Guest登录也保存了token，所以这里只需要判断token是否为空即可
                final String token = SessionPrefs.getInstance().getToken();
                if (!TextUtils.isEmpty(token)) { // 有token时，尝试token登录
                    LogUtils.d("token不为空，直接用token进行登录");
                    // autoLogin calls onDone only on failure, so this block picks the fallback:
                    // under-age users always get guest login, otherwise the mode decides between
                    // guest login and the chooser.
                    autoLogin(token, SessionPrefs.getInstance().getLastLoginChannelId(), new LoginDoneCallback() {
                        @Override
                        public void onDone() {
                            if (!adult) {
                                // 无论什么登录模式都只能guest登录
                                LogUtils.d("用户未成年，只能用游客登录");
                                // Cleared before guest login so a guest failure reaches the
                                // callback instead of reopening the chooser.
                                tokenLoginInProgress = false;
                                startChannelLogin(ChannelType.LOGIN_GUEST);
                            } else {
                                if (loginMode == LoginMode.GUEST_AUTO_LOGIN_MODE) {//游客自动登录
                                    tokenLoginInProgress = false;
                                    startChannelLogin(ChannelType.LOGIN_GUEST);
                                } else {//登录选择面板登录
                                    // Checked again because the Activity may have finished while
                                    // the token request was running.
                                    if (activity == null || activity.isFinishing()) {//Activity已经销毁了
                                        onLoginFailure(SDK_CALLBACK_CODES.PARAM_ERROR, "Activity is null or finishing!");
                                        return;
                                    }
                                    showChannelChooser();
                                }
                            }
                        }
                    });
                } else {
                    LogUtils.d("token 失效或不存在");
                    // Same fallback as after a failed token login, taken at once when no token is
                    // saved.
                    if (!adult) {
                        // 无论什么登录模式都只能guest登录
                        LogUtils.d("用户未成年，只能用游客登录");
                        tokenLoginInProgress = false;
                        startChannelLogin(ChannelType.LOGIN_GUEST);
                    } else {
                        if (loginMode == LoginMode.GUEST_AUTO_LOGIN_MODE) {//游客自动登录
                            tokenLoginInProgress = false;
                            startChannelLogin(ChannelType.LOGIN_GUEST);
                        } else {//登录选择面板登录
                            if (activity == null || activity.isFinishing()) {//Activity已经销毁了
                                onLoginFailure(SDK_CALLBACK_CODES.PARAM_ERROR, "Activity is null or finishing!");
                                return;
                            }
                            showChannelChooser();
                        }
                    }
                }
            }
        });
    }

    /**
     * A saved token is tried first only when the last login used this same channel id; on failure,
     * or when ids differ or no token exists, this channel's own login runs. The flag is cleared,
     * so every non-parameter failure here reaches the callback.
     */
    public void loginWithChannel(final ChannelType type, final SdkLoginCallback callback) {
        if (activity == null) {
            callback.onFailure(SDK_CALLBACK_CODES.PARAM_ERROR, "Game MainActivity can not be null!");
            return;
        }
        if (activity.isFinishing()) {
            callback.onFailure(SDK_CALLBACK_CODES.PARAM_ERROR, "Game MainActivity has already finish!");
            return;
        }

        tokenLoginInProgress = false;
        loginCallback = callback;

        // 先取出保存的渠道登录
        int lastLoginPlatformId = SessionPrefs.getInstance().getLastLoginChannelId();
        String lastUserToken = SessionPrefs.getInstance().getToken();

        // token不为空，且最后一次的登陆渠道和当前渠道是一样的，先用token自动登录一次试试
        if (!TextUtils.isEmpty(lastUserToken) && lastLoginPlatformId == type.getChannelId()) {
            LogUtils.d("token不为空，且最后一次的登录渠道和当前登录渠道是同一个，所以尝试用token登录");
            autoLogin(lastUserToken, lastLoginPlatformId, new LoginDoneCallback() {
                @Override
                public void onDone() {
                    startChannelLogin(type);
                }
            });
        } else {
            LogUtils.d("token为空，或者最后一次登录的渠道和当前渠道不是同一个，直接调用渠道登录");
            startChannelLogin(type);
        }
    }

    /**
     * A type getChannel does not handle is reported as INTERNAL_ERROR; with the token flag still
     * set that reopens the chooser instead.
     */
    private void startChannelLogin(ChannelType type) {

        ChannelLogin channelLogin = getChannel(type);
        if (channelLogin == null) {
            onLoginFailure(SDK_CALLBACK_CODES.INTERNAL_ERROR, "Unknown error.");
            LogUtils.e("不支持的渠道！");
            return;
        }

        AnalyticsFacade.setCommonParam("channel", type.getChannelId());
        // false here marks a channel login, as opposed to the token login in autoLogin, which
        // passes true.
        AnalyticsFacade.logSdkEvent("login", ParamBuilder.buildLoginParams(false));

        // 执行渠道登录
        channelLogin.login(getChannelLoginListener());
    }

    private ChannelLogin.LoginCallback getChannelLoginListener() {
        if (channelLoginListener == null) {
            channelLoginListener = new ChannelLogin.LoginCallback() {
                @Override
                public void onSuccess(ChannelType channelType, Map<String, Object> data) {
                    LogUtils.d("Login Success： " + channelType.getText());

                    // Guest data already carries the SDK token and account id, so it skips server
                    // verification and uses the account id as the display name; other channels
                    // send their channel token to verifyChannelToken.
                    if (channelType == ChannelType.LOGIN_GUEST) {
                        User user = new User();
                        user.setAccountId((String) data.get("user_id"));
                        user.setUserName((String) data.get("user_name"));
                        user.setToken((String) data.get("token"));
                        user.setLoginChannel(channelType.getChannelId());
                        user.setChannelUserName(user.getAccountId());

                        // Guest box data comes from the channel result under "box_data", while
                        // both server paths read "box".
                        boxDataMap = BoxInfo.parseMap((JSONArray) data.get("box_data"));
                        onLoginSuccess(user);
                    } else {
                        verifyChannelToken(channelType.getChannelId(), data);
                    }
                }

                @Override
                public void onFailure(ChannelType channelType, int errorCode, String msg) {
                    LogUtils.e(channelType.getText() + ": Login failure: code " + errorCode + ", msg = " + msg);
                    onLoginFailure(errorCode, msg);
                }
            };
        }
        return channelLoginListener;
    }

    // 显示渠道选择对话框，如果没有，需要新建
    private void showChannelChooser() {
        // Built once and reused; a selection starts that channel's login, and the back listener
        // clears the token flag so the cancel reaches the callback rather than reopening the
        // chooser.
        if (channelChooserDialog == null) {
            channelChooserDialog = new LoginDialog(activity, new ChannelHandler() {
                @Override
                public void onChannelSelected(ChannelType channel) {
                    startChannelLogin(channel);
                }
            });
            channelChooserDialog.setBackListener(new LoginDialog.BackPressListener() {
                @Override
                public void onBackDismissed() {
                    tokenLoginInProgress = false;
                    onLoginFailure(SDK_CALLBACK_CODES.LOGIN_CANCEL,
                            ResourceUtils.getString(R.string.n_sdk_login_cancel));

                    LogUtils.d("用户取消登录");
                    AnalyticsFacade.logSdkEvent("login_cancel");
                }
            });
        }
        channelChooserDialog.show();
    }

    // 根据ChannelType取得ChannelLogin实例
    private ChannelLogin getChannel(ChannelType channelType) {
        // Each channel object is created on first request and cached; Facebook and Google take the
        // delegate fragment for activity results, the other two take the Activity, and unhandled
        // types return null.
        ChannelLogin channel;
        switch (channelType) {
            case LOGIN_FACE_BOOK:
                if (facebookChannel == null) {
                    facebookChannel = new FacebookLogin(delegateFragment);
                }
                channel = facebookChannel;
                break;
            case LOGIN_GOOGLE_PLAY:
                if (googlePlayChannel == null) {
                    googlePlayChannel = new GoogleLogin(delegateFragment);
                }
                channel = googlePlayChannel;
                break;
            case LOGIN_WELLEVEX_163:
                if (officialChannel == null) {
                    officialChannel = new WellevexLoginChannel(activity);
                }
                channel = officialChannel;
                break;
            case LOGIN_GUEST:
                if (guestChannel == null) {
                    guestChannel = new GuestLogin(activity);
                }
                channel = guestChannel;
                break;
            default:
                channel = null;
                LogUtils.e("不支持的渠道！");
                break;
        }
        return channel;
    }

    /**
     * 用外部渠道进行token验证，然后用取得的结果进行登录
     */
    private void verifyChannelToken(final int channelId, final Map<String, Object> data) {
        showLoading();

        // The server exchanges the channel user id and token for an SDK token, account id and
        // name, while the profile fields come from the channel result; String.valueOf turns a
        // missing map entry into the text "null".
        SdkApi.tokenAuth(channelId, String.valueOf(data.get("user_id")), String.valueOf(data.get("token")),
                new SdkApi.ResultListener() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        dismissLoading();

                        User user = new User();
                        user.setToken(json.optString("noToken"));
                        user.setAccountId(json.optString("aid"));
                        user.setUserName(json.optString("uname"));
                        user.setLoginChannel(channelId);
                        user.setChannelUserName(String.valueOf(data.get("user_name")));
                        user.setChannelUserIconUrl(String.valueOf(data.get("user_icon_url")));
                        user.setChannelUserFirstName(String.valueOf(data.get("user_first_name")));
                        user.setChannelUserLastName(String.valueOf(data.get("user_last_name")));

                        boxDataMap = BoxInfo.parseMap(json.optJSONArray("box"));

                        onLoginSuccess(user);
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        // Dismissed first so the loading dialog is gone before the chooser or
                        // callback runs.
                        dismissLoading();
                        LogUtils.d("验证token：code = " + errCode + ", msg = " + errMsg);
                        LogUtils.e("渠道登录验证token失败：" +
                                ErrorMessages.getErrorMessage(errCode, errMsg));
                        ToastUtils.showToast(activity, ResourceUtils.getString(R.string.n_sdk_login_fail));
                        // With the token flag still set this reopens the chooser instead of ending
                        // the login.
                        onLoginFailure(errCode, errMsg);
                    }
                });
    }

    /**
     * 用保存的token进行登录，成功后，保存用户数据，回调登录成功，否则重新登录
     */
    private void autoLogin(final String token, final int lastLoginPlatformId, final LoginDoneCallback autoLoginDoneCallback) {
        // 保存当前登录渠道id用于统计
        AnalyticsFacade.setCommonParam("channel", lastLoginPlatformId);
        AnalyticsFacade.logSdkEvent("login", ParamBuilder.buildLoginParams(true));

        showLoading();
        LogUtils.d("LastLoginPlatform is " + ChannelType.getChannelText(lastLoginPlatformId));
        // Success completes the login directly, without calling autoLoginDoneCallback; only
        // failure continues to the caller's fallback.
        SdkApi.verifyNoTokenLogin(lastLoginPlatformId, token,
                new SdkApi.ResultListener() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        dismissLoading();

                        LogUtils.d(json.toString());

                        User user = new User();

                        // The saved token is kept as is; only account id and name come from the
                        // reply, and the channel profile comes from what saveUserInfo stored last
                        // time.
                        user.setToken(token);
                        user.setAccountId(json.optString("aid"));
                        user.setUserName(json.optString("uname"));
                        user.setLoginChannel(lastLoginPlatformId);

                        // 取得渠道登录和验证后保存的用户信息
                        user.setChannelUserName(SessionPrefs.getInstance().getLastLoginChannelUserName());
                        user.setChannelUserFirstName(SessionPrefs.getInstance().getLastLoginChannelUserFirstName());
                        user.setChannelUserLastName(SessionPrefs.getInstance().getLastLoginChannelUserLastName());
                        user.setChannelUserIconUrl(SessionPrefs.getInstance().getLastLoginChannelUserIconUrl());

                        // Box data from this reply lets onLoginSuccess ask for consent on token
                        // logins as well.
                        boxDataMap = BoxInfo.parseMap(json.optJSONArray("box"));

                        onLoginSuccess(user);
                    }

                    @Override
                    public void onError(final int errCode, String errMsg) {
                        dismissLoading();
                        LogUtils.e("自动登录失败：code = " + errCode + ", msg = " + errMsg);

                        // Network errors keep the token and channel id so the next login can retry
                        // them; any other error clears both, so later logins go straight to
                        // channel login.
                        if (errCode == SDK_CALLBACK_CODES.NETWORK_ERROR) {
                            LogUtils.d("网络层出现的错误，不清空缓存，如果下次登录还可以自动登录");
                        } else {
                            LogUtils.d("不是网络层出现的错误，业务错误，服务器返回的错误，清空登录缓存");
                            SessionPrefs.getInstance().setLastLoginChannelId(-1);
                            SessionPrefs.getInstance().setToken("");
                        }

                        //失败后继续尝试渠道登录
                        autoLoginDoneCallback.onDone();
                    }
                });
    }

    /**
     * 登录成功之后，先保存数据（box数据还是先留着），然后回调
     */
    private void onLoginSuccess(final User user) {

        // onFinish holds the closing steps; it runs at once when no consent is needed, otherwise
        // only after the agree button and, if shown, the second prompt. The session is saved
        // before the callback so code run from onSuccess already sees the current user and token
        // in SessionPrefs.
        Runnable onFinish = new Runnable() {
            @Override
            public void run() {
                // box已经用过，可以清空了
                boxDataMap = null;

                // 先存储用户数据
                saveUserInfo(user);

                showLoginSuccessPopup(user);

                //尝试上传年龄状态
                uploadAgeStatusIfNeeded(user);

                // 最后再回调
                if (loginCallback != null) {
                    loginCallback.onSuccess(user);
                }
            }
        };

        // 保存当前账号id用于统计
        AnalyticsFacade.setCommonParam("sdk_account_id", user.getAccountId());
        AnalyticsFacade.logSdkEvent("login_success",
                ParamBuilder.buildChannelParams(user.getLoginChannel()), true);

        // Only the entry keyed 1 is checked; consent is asked when it exists and isExist() is
        // false, otherwise the flow finishes immediately.
        BoxInfo boxInfo = null;
        if (boxDataMap != null) {
            boxInfo = boxDataMap.get(1);
        }
        if (boxInfo != null && !boxInfo.isExist()) {
            PrivacyDialog dialog = new PrivacyDialog(activity);
            // Not cancelable, so the login continues only through the agree button.
            dialog.setCancelable(false);
            dialog.setPrivacyInfo(boxInfo);

            // A final copy so the click listeners below can capture it.
            final BoxInfo info = boxInfo;
            dialog.setAgreeListener(new PrivacyDialog.AgreeListener() {
                @Override
                public void onAgree() {
                    AgeRating rating = SessionPrefs.getInstance().getAgeInfo();
                    // The second prompt's answer is logged as 0 or 1; without that prompt the
                    // click is logged as -1.
                    if (rating != null && rating.getType() == 3) {//预成年，需要进行二次弹窗
                        LogUtils.d("是预成年，需要进行二次弹框");
                        new AlertDialog.Builder(activity)
                                .setMessage("Under CCPA, please double confirm that you agree your info will be" +
                                        " processed by Acme Games and third parties for analytic and advertising purpose.")
                                .setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AnalyticsFacade.logSdkEvent("agree_click",
                                                ParamBuilder.buildAgreeParams(info.getSubType(), 0));
                                        dialog.dismiss();
                                        LogUtils.d("年龄状态不改变");

                                        // Either answer uploads the box result and finishes the
                                        // login; only the stored rating differs.
                                        uploadBoxData(user.getToken(), info);
                                        onFinish.run();
                                    }
                                })
                                .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AnalyticsFacade.logSdkEvent("agree_click",
                                                ParamBuilder.buildAgreeParams(info.getSubType(), 1));
                                        dialog.dismiss();
                                        LogUtils.d("年龄状态改成成年");
                                        // The stored rating becomes type 2 before onFinish, so
                                        // uploadAgeStatusIfNeeded sends the changed value if this
                                        // account has not uploaded yet.
                                        rating.setType(2);
                                        SessionPrefs.getInstance().setAgeInfo(rating);

                                        uploadBoxData(user.getToken(), info);
                                        onFinish.run();
                                    }
                                })
                                .setCancelable(false)
                                .show();
                    } else {
                        AnalyticsFacade.logSdkEvent("agree_click",
                                ParamBuilder.buildAgreeParams(info.getSubType(), -1));
                        LogUtils.d("不是预成年，不需要进行二次弹框");
                        uploadBoxData(user.getToken(), info);
                        onFinish.run();
                    }
                }
            });
            dialog.show();
        } else {
            onFinish.run();
        }
    }

    /**
     * 上传box的结果数据
     */
    private void uploadBoxData(String token, BoxInfo boxInfo) {
        // The result is only logged; the login flow does not wait for it.
        SdkApi.saveBox(token, boxInfo, new SdkApi.ResultListener() {
            @Override
            public void onSuccess(JSONObject json) {
                LogUtils.d("请求成功");
            }

            @Override
            public void onError(int code, String msg) {
                LogUtils.e("code = " + code + ", msg = " + msg);
            }
        });
    }

    /**
     * 用登录数据，保存登录状态
     */
    private void saveUserInfo(User user) {
        // 保存最后一次登录成功的用户token，其实guest也是token
        SessionPrefs.getInstance().setToken(user.getToken());
        // 保存登录成功的渠道id
        SessionPrefs.getInstance().setLastLoginChannelId(user.getLoginChannel());
        // 当前登录的用户，不仅保存服务器验证后数据，也要保存外部渠道返回的登录数据
        SessionPrefs.getInstance().setCurrentUser(user);

        // 自动登录的时候使用的渠道用户信息
        SessionPrefs.getInstance().setLastLoginChannelUserName(user.getChannelUserName());
        // These stored channel profile fields are what autoLogin reads back on the next token
        // login, since that server reply carries only account id and name.
        SessionPrefs.getInstance().setLastLoginChannelUserFirstName(user.getChannelUserFirstName());
        SessionPrefs.getInstance().setLastLoginChannelUserLastName(user.getChannelUserLastName());
        SessionPrefs.getInstance().setLastLoginChannelUserIconUrl(user.getChannelUserIconUrl());
    }

    /**
     * Shows a banner at the top of the window with the channel user name; skipped once release has
     * cleared the Activity.
     */
    @SuppressLint("InflateParams")
    private void showLoginSuccessPopup(User user) {
        LogUtils.d("showLoginSuccessPopView");
        if (activity == null) {
            LogUtils.d("Activity is null, may have been destroyed");
            return;
        }

        final PopupWindow popupWindow = new PopupWindow(activity);

        View contentView = LayoutInflater.from(activity).inflate(R.layout.pop_view_login_success_tips, null);
        TextView tvContent = contentView.findViewById(R.id.tv_content);
        tvContent.setText(ResourceUtils.getString(R.string.n_sdk_logged_in_as) + " " + user.getChannelUserName());
        popupWindow.setContentView(contentView);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // ColorDrawable(0) is a fully transparent background.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));

        popupWindow.setAnimationStyle(R.style.TopInAndOutStyle);
        popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP, 0, 0);
        // Posted on the decor view, so the dismissal runs on the UI thread 2000 ms after the
        // banner appears.
        activity.getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                popupWindow.dismiss();
            }
        }, 2000);
    }

    private void uploadAgeStatusIfNeeded(final User user) {

        // 判断该账号是否上传过年龄状态
        if (SessionPrefs.getInstance().hasUploadedAgeInfo(user.getAccountId())) {
            LogUtils.d("该账号已经上传过年龄状态了，不需要再上传");
        } else {
            LogUtils.d("该账号需要上传年龄状态");
            // Uploads the stored rating once per account: success records the account so later
            // logins skip it, failure leaves it unrecorded so the next login retries. With no
            // stored rating, type -1 is sent.
            AgeRating rating = SessionPrefs.getInstance().getAgeInfo();
            if (rating == null) {//本地没有年龄数据，年龄状态未知
                LogUtils.e("本地没有年龄数据，传给服务器为UNKNOWN状态");
                rating = new AgeRating();
                rating.setType(-1);
            }
            SdkApi.saveAgeInfo(user.getToken(), rating,
                    new SdkApi.ResultListener() {
                        @Override
                        public void onSuccess(JSONObject json) {
                            LogUtils.d("上传年龄信息成功，本地记录下来");
                            SessionPrefs.getInstance().addUploadedAgeInfoAccount(user.getAccountId());
                        }

                        @Override
                        public void onError(int code, String msg) {
                            LogUtils.e("上传年龄信息失败，下次有登录再上传" + msg);
                        }
                    });
        }
    }

    /**
     * 登录失败时，显示渠道登录界面，或者回调登录失败
     */
    private void onLoginFailure(int errCode, String errMsg) {
        // Parameter errors always reach the callback; other errors reopen the chooser while the
        // token flag is set, else reach the callback. For example, a channel picked from the
        // chooser that fails with a non-parameter code leaves the chooser up for another pick.
        if (errCode != SDK_CALLBACK_CODES.PARAM_ERROR) {
            if (tokenLoginInProgress) {
                showChannelChooser();
            } else {
                if (loginCallback != null) {
                    loginCallback.onFailure(errCode, errMsg);
                }
            }
        } else {
            if (loginCallback != null) {
                loginCallback.onFailure(errCode, errMsg);
            }
        }
    }

    /**
     * No effect unless the official channel was already created by a login.
     */
    public void cancelOfficialLogin() {
        if (officialChannel != null) {
            officialChannel.onLogout();
        }
    }

    /**
     * Creates the Facebook channel if needed, so friends can be queried without a Facebook login
     * through this manager.
     */
    public void queryFacebookFriends(int limit, String pageAfter,
                                     final SdkQueryFacebookFriendsCallback callback) {
        if (facebookChannel == null) {
            facebookChannel = new FacebookLogin(delegateFragment);
        }
        facebookChannel.queryFriends(limit, pageAfter, callback);
    }

    /**
     * Both social channels are created if missing so each can be logged out with no callback.
     */
    public void clearChannelCallbacks() {
        if (facebookChannel == null) {
            facebookChannel = new FacebookLogin(delegateFragment);
        }
        if (googlePlayChannel == null) {
            googlePlayChannel = new GoogleLogin(delegateFragment);
        }
        facebookChannel.logout(null);
        googlePlayChannel.logout(null);
    }

    /**
     * Drops the Activity and UI references, after which login and loginWithChannel fail with
     * PARAM_ERROR; the channel objects and the shared listener are kept.
     */
    public void release() {
        activity = null;
        delegateFragment = null;
        channelChooserDialog = null;
        loadingDialog = null;
    }
}
