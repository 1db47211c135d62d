package com.wellevex.nosdk.personalcenter;

import com.wellevex.nosdk.bean.GameListItem;
import com.wellevex.nosdk.bean.SdkAccount;

import java.util.List;
import java.util.Map;

/**
 * Implemented by the dialog and called by the presenter. onLinkStatusLoaded may receive null,
 * which means no channels are linked.
 */
public interface PersonalCenterView {

    /**
     * 已添加渠道加载完成
     *
     * @param info 账号信息
     */
    void onLinkStatusLoaded(Map<Integer, SdkAccount> info);

    /**
     * 渠道绑定成功
     *
     * @param channelId  当前绑定成功的渠道ID
     * @param linkedChannels 绑定结果返回的渠道ID列表
     */
    void onLinkSuccess(int channelId, List<Integer> linkedChannels);

    /**
     * <p>渠道授权失败</p>
     *
     * @param channelId 渠道ID
     * @param errCode 错误码
     * @param errMsg  错误信息
     */
    void onLinkFailure(int channelId, int errCode, String errMsg);

    /**
     * 游戏列表加载成功
     *
     * @param games 游戏列表
     */
    void onGameListLoaded(List<GameListItem> games);

    /**
     * 获取游戏列表失败
     *
     * @param code 错误码
     * @param msg  错误信息
     */
    void onGameListFailure(int code, String msg);

    /**
     * 弹框提示用户是否切换账号
     *
     * @param channelId 要切换到的渠道id
     */
    void showSwitchAccountDialog(int channelId);
}
