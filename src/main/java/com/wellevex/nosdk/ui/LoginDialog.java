/*
 * Full-screen login chooser with one button for each login channel. The Google Play, Facebook and
 * wellevex buttons are wired only when GameState's supported ChannelType set contains their type,
 * and are hidden otherwise; the guest entry is always wired. Each click dismisses the dialog and
 * passes the ChannelType to the ChannelHandler given at construction. Labels are set in onStart
 * through ResourceUtils-backed getString, so they are reapplied each time the dialog starts. A
 * back press cancels the dialog and then notifies the optional BackPressListener.
 */
package com.wellevex.nosdk.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.wellevex.nosdk.R;
import com.wellevex.nosdk.channel.ChannelHandler;
import com.wellevex.nosdk.channel.ChannelType;
import com.wellevex.nosdk.prefs.GameState;

import java.util.Set;

public class LoginDialog extends BaseDialog {
    private ChannelHandler channelHandler;
    private TextView fbText,gpText,wellevexText,guestText;
    private BackPressListener backListener;

    public LoginDialog(Context context, ChannelHandler channelHandler) {
        super(context);
        this.channelHandler = channelHandler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);  // FEATURE_NO_TITLE必须在setContentView之前调用
        }
        setContentView(R.layout.dialog_nosdk_login);
        if(window != null){
            WindowManager.LayoutParams params = window.getAttributes();
            // Full size with a transparent window background leaves the visible panel to the
            // layout; windowAnimations sets the enter and exit animation style.
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            params.windowAnimations = R.style.NosdkBottomInAndOutStyle;
            window.setAttributes(params);
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        disableTouchDismiss();
        initButtons();
    }

    /**
     * 不允许点击任意空白处消除弹窗
     */
    private void disableTouchDismiss() {
        setCanceledOnTouchOutside(false);
    }
    private void initButtons(){
        // Guest is not checked against this set, so it stays available even when the set holds no
        // login channel.
        Set<ChannelType> supportChannelTypes = GameState.getInstance().getChannelTypes();
        if (supportChannelTypes.contains(ChannelType.LOGIN_GOOGLE_PLAY)) {
            findViewById(R.id.login_google_play_btn).setOnClickListener(new ChannelClickListener(ChannelType.LOGIN_GOOGLE_PLAY));
        } else {
            findViewById(R.id.login_google_play_btn).setVisibility(View.GONE);
        }

        if (supportChannelTypes.contains(ChannelType.LOGIN_FACE_BOOK)) {
            findViewById(R.id.login_facebook_btn).setOnClickListener(new ChannelClickListener(ChannelType.LOGIN_FACE_BOOK));
        } else {
            findViewById(R.id.login_facebook_btn).setVisibility(View.GONE);
        }

        if (supportChannelTypes.contains(ChannelType.LOGIN_WELLEVEX_163)) {
            findViewById(R.id.login_wellevex_btn).setOnClickListener(new ChannelClickListener(ChannelType.LOGIN_WELLEVEX_163));
        } else {
            findViewById(R.id.login_wellevex_btn).setVisibility(View.GONE);
        }

        // These views are kept as fields because onStart sets their text, which relies on onCreate
        // having run initButtons first.
        fbText = findViewById(R.id.tv_btn_fb);
        gpText = findViewById(R.id.tv_btn_gp);
        wellevexText = findViewById(R.id.tv_btn_wellevex);
        guestText = findViewById(R.id.login_guest_btn);
        guestText.setOnClickListener(new ChannelClickListener(ChannelType.LOGIN_GUEST));
    }

    @Override
    protected void onStart() {
        super.onStart();
        fbText.setText(getString(R.string.n_sdk_login_fb));
        gpText.setText(getString(R.string.n_sdk_login_gp));
        wellevexText.setText(getString(R.string.n_sdk_login_wellevex));
        guestText.setText(getString(R.string.n_sdk_login_guest));
    }

    @Override
    public void onBackPressed() {
        // A Dialog is cancelable by default, so super.onBackPressed cancels it and the listener
        // runs after dismissal has begun.
        super.onBackPressed();
        if (backListener != null) {
            backListener.onBackDismissed();
        }
    }

    public interface BackPressListener {
        void onBackDismissed();
    }

    public void setBackListener(BackPressListener listener) {
        this.backListener = listener;
    }

    /**
     * 渠道登录按钮点击的封装
     *
     */
    private class ChannelClickListener implements View.OnClickListener {

        private ChannelType channelType;

        ChannelClickListener(ChannelType channelType){
            this.channelType = channelType;
        }

        @Override
        public void onClick(View view) {
            // Dismissal comes first, so the handler runs with this dialog already closing; with a
            // null handler the click only closes it.
            dismiss();
            if(channelHandler != null){
                channelHandler.onChannelSelected(channelType);
            }
        }
    }
}
