/*
 * Gates a personal-center dialog behind a logged-in session and keeps one instance of it for
 * reuse. Listeners set beforehand are copied onto the dialog each time it is shown, so the setters
 * must run before showLinkDialog for a change to take effect. showLinkDialogForChannel opens the
 * dialog and then starts linking, and destroyLinkDialog releases it so the next show builds a
 * fresh one.
 */
package com.wellevex.nosdk.payment;

import android.app.Activity;

import com.wellevex.common.utils.LogUtils;
import com.wellevex.common.utils.ToastUtils;
import com.wellevex.nosdk.callback.OnLinkChannelListener;
import com.wellevex.nosdk.callback.OnSwitchAccountListener;
import com.wellevex.nosdk.channel.ChannelType;
import com.wellevex.nosdk.prefs.SessionPrefs;
import com.wellevex.nosdk.personalcenter.PersonalCenterDialog;

public class AccountLinkManager {

    private OnLinkChannelListener linkChannelListener;
    private OnSwitchAccountListener switchAccountListener;

    /**
     * Created lazily on the first show with a logged-in user and reused until destroyLinkDialog
     * clears it.
     */
    private PersonalCenterDialog accountLinkDialog;

    public void showLinkDialog(Activity activity) {
        if (SessionPrefs.getInstance().getCurrentUser() == null) {
            LogUtils.e("Please login first!");
            ToastUtils.showToast(activity, "请先登录");
            return;
        }

        if (accountLinkDialog == null) {
            accountLinkDialog = new PersonalCenterDialog(activity);
        }
        accountLinkDialog.setLinkChannelListener(linkChannelListener);
        accountLinkDialog.setSwitchAccountListener(switchAccountListener);
        accountLinkDialog.show();
    }

    public void setLinkChannelListener(OnLinkChannelListener linkChannelListener) {
        this.linkChannelListener = linkChannelListener;
    }

    public void setSwitchAccountListener(OnSwitchAccountListener switchAccountListener) {
        this.switchAccountListener = switchAccountListener;
    }

    public void showLinkDialogForChannel(Activity activity, ChannelType channelType) {
        showLinkDialog(activity);
        // Linking is skipped when showLinkDialog returned early for lack of a user and no earlier
        // dialog is still open.
        if (accountLinkDialog != null && accountLinkDialog.isShowing()) {
            accountLinkDialog.linkChannel(channelType);
        }
    }

    public void pauseLinkDialog() {
        if (accountLinkDialog != null) {
            accountLinkDialog.refresh();
        }
    }

    public void destroyLinkDialog() {
        if (accountLinkDialog != null) {
            accountLinkDialog.release();
            accountLinkDialog = null;
        }
    }
}
