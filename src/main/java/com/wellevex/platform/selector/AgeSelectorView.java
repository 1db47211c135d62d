/*
 * An age option for a selector group that inflates its own layout and shows a caller-set label.
 */
package com.wellevex.platform.selector;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.wellevex.platform.R;

/**
 * @description：选择用户年龄的控件
 */
public class AgeSelectorView extends SelectorView {

    /**
     * Set in createContentView while the base constructor runs; because it has no initializer,
     * that value is not reset afterwards.
     */
    private TextView labelView;

    public AgeSelectorView(Context context) {
        super(context);
    }

    @Override
    protected View createContentView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_wellevex_age_selector, null);
        labelView = view.findViewById(R.id.tv_lable);
        return view;
    }

    public void setLabel(String text) {
        if (labelView != null) {
            labelView.setText(text);
        }
    }

    @Override
    protected void onSelectedChanged(final boolean selected) {

    }
}
