/*
 * Bottom-anchored consent dialog that turns the EULA and privacy-policy phrases in a combined
 * resource text into links to the two BoxInfo URLs. Pressing agree dismisses it and then calls
 * AgreeListener. BoxInfo's subType adds content: 1 shows the GDPR text, and 2 puts a 300-pixel
 * WebView with the bundled ESRP agreement page at the top of the container. setupViews reads the
 * BoxInfo URLs, so setPrivacyInfo is expected before the dialog is first shown.
 */
package com.wellevex.nosdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellevex.nosdk.R;
import com.wellevex.nosdk.bean.BoxInfo;
import com.wellevex.nosdk.identity.ResourceUtils;

public class PrivacyDialog extends Dialog {

    public interface AgreeListener {
        void onAgree();
    }

    private AgreeListener agreeListener;
    private String url;
    private BoxInfo privacyInfo;

    public PrivacyDialog(Context context) {
        super(context);
    }

    public void setAgreeListener(AgreeListener listener) {
        this.agreeListener = listener;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setPrivacyInfo(BoxInfo privacyInfo) {
        this.privacyInfo = privacyInfo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);

        }

        setContentView(R.layout.dialog_nosdk_privacy);
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            // WRAP_CONTENT height with BOTTOM gravity turns this into a sheet along the bottom
            // edge instead of a full-screen window.
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.windowAnimations = R.style.NosdkBottomInAndOutStyle;
            params.gravity = Gravity.BOTTOM;
            window.setAttributes(params);
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        setupViews();
    }

    /**
     * 初始化视图，设置文字、按钮监听器
     */
    private void setupViews() {

        Button agreeBtn = findViewById(R.id.btn_agree);
        agreeBtn.setText(getString(R.string.n_sdk_agree));
        agreeBtn.setOnClickListener(v -> {
            dismiss();
            if (agreeListener != null) {
                agreeListener.onAgree();
            }
        });

        TextView content = findViewById(R.id.tv_content);

        // 单独给 EULA 和 Privacy Policy 加上超链接样式
        String eula = getString(R.string.n_sdk_eula);
        String eulaLink = "<a href='" + privacyInfo.getUrl() + "'>" + eula + "</a>";
        String privacy = getString(R.string.n_sdk_privacy);
        String privacyLink = "<a href='" + privacyInfo.getUrl2() + "'>" + privacy + "</a>";
        String contentHtml = getString(R.string.n_sdk_eula_privacy_content);
        // String.replace wraps every occurrence of each phrase in an anchor pointing at getUrl or
        // getUrl2; a phrase that does not appear in the content text stays unlinked.
        contentHtml = contentHtml.replace(eula, eulaLink).replace(privacy, privacyLink);
        // Html.fromHtml turns the anchors into link spans, and the LinkMovementMethod set below is
        // what makes those spans respond to taps.
        content.setText(Html.fromHtml(contentHtml));
        // 让超链接可点击
        content.setMovementMethod(LinkMovementMethod.getInstance());

        TextView gdprText = findViewById(R.id.tv_gdpr_text);
        if (privacyInfo != null && privacyInfo.getSubType() == 1) {
            // GDPR
            gdprText.setVisibility(View.VISIBLE);
            gdprText.setText(getString(R.string.n_sdk_gdpr_text));
        }

        if (privacyInfo != null && privacyInfo.getSubType() == 2) {
            // 加载本地 ESRP 协议页面
            WebView webView = new WebView(getContext());
            LinearLayout containerView = findViewById(R.id.view_container);
            // The height and margins are in pixels; index 0 in addView places the WebView before
            // the container's existing children.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 300);
            params.setMargins(24, 24, 24, 0);
            containerView.addView(webView,0,params);
            webView.loadUrl("file:///android_asset/web/ESRP/agreement_esrp.html");
            // The divider line is shown only together with the ESRP page.
            findViewById(R.id.view_line).setVisibility(View.VISIBLE);
        }
    }

    private String getString(int resId) {
        return ResourceUtils.getString(resId);
    }
}
