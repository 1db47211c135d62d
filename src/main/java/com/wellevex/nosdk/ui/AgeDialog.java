/*
 * Full-screen age-gate dialog that builds one AgeSelectorView for each AgeRating and joins them in
 * a single SelectorGroup. Each view's tag is its list index as a string. The group listener parses
 * that tag into selectedIndex, and the confirm button uses the index to pick the AgeRating passed
 * to AgeSelectListener.
 */
package com.wellevex.nosdk.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellevex.common.utils.DeviceUtils;
import com.wellevex.common.utils.ToastUtils;
import com.wellevex.nosdk.R;
import com.wellevex.nosdk.bean.AgeRating;
import com.wellevex.nosdk.selector.AgeSelectorView;
import com.wellevex.nosdk.selector.SelectorGroup;

import java.util.List;

public class AgeDialog extends BaseDialog {

    public interface AgeSelectListener {
        void onAgeSelected(AgeRating selected);
    }

    private List<AgeRating> ages;
    /**
     * -1 means nothing is chosen, and confirm then only shows the tips toast; any other value is
     * an index into ages.
     */
    private int selectedIndex = -1;
    private AgeSelectListener listener;
    private LinearLayout selectorContainer; // 和布局里的 id 对应

    public AgeDialog(Context context,List<AgeRating> ages) {
        super(context, R.style.NosdkActivityTheme);
        this.ages = ages;
    }

    public void setListener(AgeSelectListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        if (window != null) {
            // requestFeature has to run before setContentView, which is why the window is
            // configured in two steps around it.
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }

        setContentView(R.layout.dialog_age_gate);

        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // Full size in both directions plus a transparent window background leaves the visible
            // panel to the layout itself.
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            params.windowAnimations = R.style.NosdkBottomInAndOutStyle;
            window.setAttributes(params);
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        initViews();
        initSelector();
    }

    /**
     * 初始化视图、设置文案,按钮监听器
     */
    private void initViews() {
        TextView title = findViewById(R.id.tv_title);
        title.setText(getString(R.string.n_sdk_age_title));

        TextView tips = findViewById(R.id.tv_tips);
        tips.setText(getString(R.string.n_sdk_age_tips));

        selectorContainer = findViewById(R.id.line_selector_container);

        Button confirmButton = findViewById(R.id.btn_confirm);
        confirmButton.setText(getString(R.string.n_sdk_btn_confirm));
        confirmButton.setOnClickListener(v -> {
            if (selectedIndex == -1) {
                // 如果没有选择，点击确认时给出提示
                ToastUtils.showToast(getContext(), getString(R.string.n_sdk_age_tips));
            } else {
                // The dialog is dismissed before the listener is called; with no listener set, a
                // valid choice just closes it.
                dismiss();
                if (listener != null) {
                    listener.onAgeSelected(ages.get(selectedIndex));
                }
            }
        });
    }

    /**
     * 初始化选择器
     */
    private void initSelector() {
        // 创建单选 group
        SelectorGroup group = new SelectorGroup();
        group.setMode(1);
        group.setSelectionListener((groupName, tag, selected) -> {
            // 如果有选择发生变化，更新选择的索引
            selectedIndex = Integer.parseInt(tag);
        });

        // 设置布局参数
        LinearLayout.LayoutParams selectorParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        // 根据屏幕方向调整布局
        if (DeviceUtils.isLandscape(getContext())) {
            // 横屏：右边距
            selectorParams.rightMargin = 16;
        } else {
            // 竖屏：底部边距
            selectorParams.bottomMargin = 15;
        }

        // 遍历所有年龄档位，创建选择器视图
        for (int i = 0; i < ages.size(); i++) {
            // Index i becomes the view's tag, which links a tapped view back to ages.get(i); every
            // view joins group "single" and reuses the same LayoutParams instance.
            AgeSelectorView agePickView = new AgeSelectorView(getContext());
            agePickView.setLabel(ages.get(i).getAge());
            agePickView.setSelectorTag(String.valueOf(i));
            agePickView.bindGroup("single", group);
            selectorContainer.addView(agePickView, selectorParams);
        }
    }
}
