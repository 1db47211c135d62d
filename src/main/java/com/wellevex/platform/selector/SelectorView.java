/*
 * Base for clickable selector tiles. The constructor installs the subclass's content view and
 * makes the view its own click listener. bindGroup attaches it to a SelectorGroup that then
 * receives each click.
 */
package com.wellevex.platform.selector;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.wellevex.platform.R;

/**
 * Base view for selector.
 */
public abstract class SelectorView extends FrameLayout implements View.OnClickListener {

    private String groupTag;
    private String selectorTag;
    private SelectorGroup group;

    /**
     * Constructor for {@link SelectorView} in code.
     */
    public SelectorView(Context context) {
        super(context);
        init(context, null);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // With attributes, the tag comes from the string resource named by the tag attribute,
            // and subclasses read their own attributes before the array is recycled.
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.WellevexSelector);
            int tagId = ta.getResourceId(R.styleable.WellevexSelector_tag, 0);
            selectorTag = context.getString(tagId);
            onLoadAttributes(ta);
            ta.recycle();
        } else {
            // Without attributes, the tag stays this fixed value until setSelectorTag replaces it.
            selectorTag = "default tag";
        }
        // Calls the subclass's createContentView while this constructor is still running, before
        // the subclass's field initializers and constructor body.
        addView(createContentView(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setOnClickListener(this);
    }

    public SelectorView bindGroup(String groupTag, SelectorGroup group) {
        this.group = group;
        this.groupTag = groupTag;
        return this;
    }

    public String getGroupTag() {
        return groupTag;
    }

    public String getSelectorTag() {
        return selectorTag;
    }

    protected abstract View createContentView();
    public void onLoadAttributes(TypedArray ta) {

    }

    public void setSelectorTag(String selectorTag) {
        this.selectorTag = selectorTag;
    }

    @Override
    public void setSelected(boolean selected) {
        // onSelectedChanged fires only when the state actually flips; setting the same value twice
        // calls it once.
        boolean wasSelected = isSelected();
        super.setSelected(selected);
        if (wasSelected != selected) {
            onSelectedChanged(selected);
        }
    }

    protected abstract void onSelectedChanged(final boolean selected);

    @Override
    public void onClick(View v) {
        // Clicks do nothing until bindGroup has supplied a group.
        if (group != null) {
            group.onSelectorClick(this);
        }
    }
}
