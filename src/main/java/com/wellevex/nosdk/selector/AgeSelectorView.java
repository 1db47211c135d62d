/*
 * Selector item that shows one text label, inflated from a layout and set through setLabel.
 */
package com.wellevex.nosdk.selector;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.wellevex.nosdk.R;

public class AgeSelectorView extends SelectorItemView {

    /**
     * Assigned inside createContentView, which runs during the superclass constructor; it must
     * stay without an initializer, or that initializer would reset it to null afterwards.
     */
    private TextView labelView;

    public AgeSelectorView(Context context) {
        super(context);
    }

    @Override
    protected View createContentView() {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.layout_age_selector, null);
        labelView = root.findViewById(R.id.tv_lable);
        return root;
    }

    @Override
    protected void onSelectionChanged(boolean selected) {

    }

    public void setLabel(String label) {
        if (labelView != null) {
            labelView.setText(label);
        }
    }

}
