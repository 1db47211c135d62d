/*
 * Does the personal center's non-UI work. It fetches the linked accounts through an AccountLinker,
 * fetches recommended games through SdkApi, and starts channel linking with itself as the link
 * callback. Each result is relayed to the PersonalCenterView. loadLinkStatus remembers the last
 * account id so that stale link state is cleared when the account changes. After release() both
 * the view and the linker are null.
 */
package com.wellevex.nosdk.personalcenter;

import android.app.Activity;
import android.text.TextUtils;

import com.wellevex.common.utils.LogUtils;
import com.wellevex.nosdk.api.SdkApi;
import com.wellevex.nosdk.bean.GameListItem;
import com.wellevex.nosdk.bean.SdkAccount;
import com.wellevex.nosdk.callback.OnLinkChannelListener;
import com.wellevex.nosdk.channel.ChannelType;
import com.wellevex.nosdk.payment.AccountLinker;
import com.wellevex.nosdk.prefs.SessionPrefs;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 负责弹窗的业务逻辑
 */
public class PersonalCenterPresenter implements OnLinkChannelListener {

    /**
     * 交互界面
     */
    private PersonalCenterView view;

    /**
     * 记录上次处理的账号id，用于判断是否需要清除绑定状态
     */
    private String lastAccountId;

    /**
     * 绑定账号的工具类
     */
    private AccountLinker linker;

    public PersonalCenterPresenter(PersonalCenterView view, Activity activity) {
        this.view = view;
        // The linker is built from the dialog's owner activity.
        linker = new AccountLinker(activity);
    }

    /**
     * 取消进行中的绑定请求
     */
    public void cancelLinking() {
        // Does nothing once release() has nulled the linker.
        if (null != linker) {
            linker.cancelLogin();
        }
    }

    /**
     * 加载用户当前绑定的渠道信息
     */
    public void loadLinkStatus() {
        // On the first call lastAccountId is null, so any non-null account id counts as a change.
        String accountId = SessionPrefs.getInstance().getCurrentUser().getAccountId();

        // 账号变化后，需要先清空绑定状态
        if (!TextUtils.equals(lastAccountId, accountId)) {
            LogUtils.d("\u5207\u6362\u8d26\u53f7\u6216\u8005\u662f\u7b2c\u4e00\u6b21\u6253\u5f00\u8d26\u53f7\uff0c\u9700\u8981\u5148\u6e05\u7a7a\u7ed1\u5b9a\u72b6\u6001");
            // Clears the view at once so that the previous account's links are not shown while the
            // new status is fetched.
            view.onLinkStatusLoaded(null);
        }
        // 更新一下最新的账号id
        lastAccountId = accountId;

        // A failed fetch leaves the view as it was, which is cleared when the account just
        // changed.
        linker.fetchAccountInfo(new AccountLinker.AccountInfoCallback() {
            @Override
            public void onSuccess(Map<Integer, SdkAccount> map) {
                view.onLinkStatusLoaded(map);
            }

            @Override
            public void onFailure(int code, String msg) {
                // 失败时不处理
            }
        });
    }

    /**
     * 获取互推游戏列表
     */
    public void loadGameList() {
        // The request is sent with the current session token.
        SdkApi.fetchRecommendedGames(SessionPrefs.getInstance().getToken(), new SdkApi.ResultListener() {
            @Override
            public void onSuccess(JSONObject result) {
                LogUtils.d(result.toString());
                // The games are read from the "gamesList" array of the response.
                List<GameListItem> items = GameListItem.parseList(result.optJSONArray("gamesList"));
                view.onGameListLoaded(items);
            }

            @Override
            public void onError(int code, String msg) {
                LogUtils.e("code = " + code + ", msg = " + msg);
                view.onGameListFailure(code, msg);
            }
        });
    }

    /**
     * <p>触发授权</p>
     *
     * @param type 渠道
     */
    public void linkChannel(ChannelType type) {
        // Passing this routes the link outcome to onSuccess or onFailure below, which forward it
        // to the view.
        linker.linkChannel(type, this);
    }


    /**
     * 资源释放，避免内存泄露
     */
    public void release() {
        // Breaks the references to the dialog and the activity-bound linker.
        this.view = null;
        this.linker = null;
    }

    @Override
    public void onSuccess(int channelId, List<Integer> linkedChannels) {
        view.onLinkSuccess(channelId, linkedChannels);
    }

    @Override
    public void onFailure(int channelId, int errCode, String errMsg) {
        // The failure is reported first, so its toast appears before any switch-account prompt.
        view.onLinkFailure(channelId, errCode, errMsg);

        // 如果当前登录渠道是游客，同时，要绑定的账号已经是老帐号了，这个时候让用户确认
        if ((errCode == 2)
                && SessionPrefs.getInstance().getCurrentUser().getLoginChannel()
                == ChannelType.LOGIN_GUEST.getChannelId()) {
            LogUtils.d("\u5f53\u524d\u767b\u5f55\u6e20\u9053\u4e3a\u6e38\u5ba2\u8d26\u53f7\uff0c\u540c\u65f6\uff0c\u8981\u7ed1\u5b9a\u7684\u8d26\u53f7\u5df2\u7ecf\u662f\u8001\u8d26\u53f7\u4e86\uff0c\u5f39\u6846\u63d0\u793a\u7528\u6237");
            view.showSwitchAccountDialog(channelId);
        }
    }
}
