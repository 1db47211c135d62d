/*
 * Base for clickable selector items. The constructor adds the subclass's content view to fill the
 * frame and makes the item its own click listener. After bindGroup links a SelectorGroup, each
 * click hands the item to the group's register.
 */
package com.wellevex.nosdk.selector;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.wellevex.nosdk.R;

public abstract class SelectorItemView extends FrameLayout implements View.OnClickListener {

    private String selectorTag;

    private String groupTag;
    private SelectorGroup group;

    public SelectorItemView(Context context) {
        super(context);

        // With no attribute set, the selector tag becomes "default tag" until setSelectorTag
        // replaces it.
        initAttributes(context, null);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Selector);
            int resId = a.getResourceId(R.styleable.Selector_tag, 0);
            selectorTag = context.getString(resId);

            onAttributesLoaded(a);

            a.recycle();
        } else {
            selectorTag = "default tag";
        }

        // createContentView is called from this base constructor, before the subclass's field
        // initializers and constructor body run, so it must not rely on subclass fields.
        addView(createContentView(), new FrameLayout.LayoutParams(
                   ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        setOnClickListener(this);
    }

    public void onAttributesLoaded(TypedArray a) {}

    public SelectorItemView bindGroup(String tag, SelectorGroup selectorGroup) {
        this.group = selectorGroup;
        this.groupTag = tag;

        return this;
    }

    public String getGroupTag() {
        return groupTag;
    }

    public String getSelectorTag() {
        return selectorTag;
    }

    public void setSelectorTag(String tag) {
        this.selectorTag = tag;
    }

    @Override
    public void setSelected(boolean selected) {
        // Compared before calling super, since afterwards isSelected already returns the new
        // value.
        boolean changed = isSelected() != selected;
        super.setSelected(selected);
        if (changed) {
            onSelectionChanged(selected);
        }
    }

    @Override
    public void onClick(View v) {
        if (group != null) {
            group.register(this);
        }
    }

    protected abstract View createContentView();

    protected abstract void onSelectionChanged(boolean selected);
}
