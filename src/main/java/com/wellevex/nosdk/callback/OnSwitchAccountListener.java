package com.wellevex.nosdk.callback;

/**
 * 切换账号回调: the player chose to switch to the account already linked to this channel.
 */
public interface OnSwitchAccountListener {
    void onSwitchAccount(int channelId);
}
