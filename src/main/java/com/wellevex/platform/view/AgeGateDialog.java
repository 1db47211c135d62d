/*
 * Full-screen dialog that lists the supplied AgeInfo entries as mutually exclusive selector tiles
 * and, on confirm, hands the chosen entry to the listener. Each tile's selector tag is its list
 * index, which the group listener turns into selectedIndex. The confirm button reads that index
 * back into the list.
 */
package com.wellevex.platform.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellevex.common.utils.DeviceUtils;
import com.wellevex.common.utils.ToastUtils;
import com.wellevex.platform.R;
import com.wellevex.platform.bean.AgeInfo;
import com.wellevex.platform.selector.AgeSelectorView;
import com.wellevex.platform.selector.SelectorGroup;
import com.wellevex.platform.util.StringResolver;

import java.util.List;

public class AgeGateDialog extends Dialog {

    private LinearLayout selectorContainer;
    private OnAgeConfirmListener confirmListener;
    private List<AgeInfo> ages;
    /**
     * -1 means nothing has been chosen yet; otherwise it is an index into ages.
     */
    private int selectedIndex = -1;

    public AgeGateDialog(Context context, List<AgeInfo> ages) {
        super(context, R.style.WellevexActivityTheme);
        this.ages = ages;
    }

    public void setOnConfirmListener(OnAgeConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window dialogWindow = getWindow();
        if (dialogWindow != null) {
            // The title feature has to be requested before setContentView, which the platform
            // enforces by throwing otherwise.
            dialogWindow.requestFeature(Window.FEATURE_NO_TITLE);
        }

        setContentView(R.layout.dialog_wellevex_age_gate);

        if (dialogWindow != null) {
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            lp.windowAnimations = R.style.WellevexBottomInAndOutStyle;
            dialogWindow.setAttributes(lp);
            dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
        }

        // initViews must run first because initSelectors adds tiles to the container it looks up.
        initViews();

        initSelectors();
    }

    private void initSelectors() {
        SelectorGroup selectorGroup = new SelectorGroup();
        // exclusive selection
        selectorGroup.setStrategy(1);
        selectorGroup.setListener(new SelectorGroup.SelectListener() {
            @Override
            public void onSelect(String groupTag, String selectorTag, boolean selected) {
                // Under the exclusive strategy this listener hears only selections, since the
                // previous tile is cleared without a listener call, so the index is always that of
                // the last clicked tile.
                selectedIndex = Integer.parseInt(selectorTag);
            }
        });

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if(DeviceUtils.isLandscape(getContext())){
            // Margins are raw pixels, not density-scaled, and the same params object is shared by
            // every tile.
            params.rightMargin = 16;
        } else {
            params.bottomMargin = 15;
        }

        for(int i = 0; i < ages.size(); i++) {
            AgeSelectorView ageSelectorView = new AgeSelectorView(getContext());
            ageSelectorView.setLabel(ages.get(i).getAge());
            // The tag is the list index, which the listener parses back with Integer.parseInt.
            ageSelectorView.setSelectorTag(String.valueOf(i));
            // All tiles use one group tag, so the exclusive strategy treats them as a single
            // choice.
            ageSelectorView.bindGroup("single", selectorGroup);
            selectorContainer.addView(ageSelectorView, params);
        }
    }

    private void initViews() {
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(getText(R.string.wellevex_age_title));

        TextView tvTips = findViewById(R.id.tv_tips);
        tvTips.setText(getText(R.string.wellevex_age_tips));

        selectorContainer = findViewById(R.id.line_selector_container);

        Button btnConfirm = findViewById(R.id.btn_confirm);
        btnConfirm.setText(getText(R.string.wellevex_btn_confirm));
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(selectedIndex == -1){
                    ToastUtils.showToast(getContext(), getText(R.string.wellevex_age_tips));
                } else {
                    // Dismisses before notifying, so the listener runs with the dialog already
                    // closing.
                    dismiss();

                    if (confirmListener != null) {
                        confirmListener.onConfirm(ages.get(selectedIndex));
                    }
                }
            }
        });
    }

    /**
     * Strings come from the StringResolver singleton rather than from the dialog's context.
     */
    private String getText(int resId) {
        return StringResolver.getInstance().getString(resId);
    }


    public interface OnAgeConfirmListener {
        void onConfirm(AgeInfo ageInfo);
    }
}
