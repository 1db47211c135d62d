/*
 * Coordinates clicks on bound selector views. The chosen strategy decides each new selected state,
 * and the listener hears each select call. selectorMap keeps the last clicked or selected view per
 * group tag, so the exclusive strategy knows which view to clear.
 */
package com.wellevex.platform.selector;

import java.util.HashMap;

/**
 * @description：条件选择组
 */

public class SelectorGroup {

    public interface SelectStrategy {
        void apply(SelectorView view, SelectorGroup group, SelectListener listener);
    }
    public interface SelectListener {
        void onSelect(String groupTag, String selectorTag, boolean selected);
    }
    private SelectStrategy strategy;
    private SelectListener listener;
    /**
     * Maps a group tag to the last clicked or selected view in that group.
     */
    private HashMap<String, SelectorView> selectorMap = new HashMap<>();

    // 1: exclusive selection, 2: toggle selection
    public void setStrategy(int strategyType) {
        // Any other value leaves the strategy as it was; with no strategy, a click only updates
        // selectorMap.
        switch (strategyType) {
            case 1:
                strategy = new ExclusiveStrategy();
                break;
            case 2:
                strategy = new ToggleStrategy();
                break;

        }
    }

    public void setListener(SelectListener listener) {
        this.listener = listener;
    }

    public SelectorView findSelector(String viewTag) {
        return selectorMap.get(viewTag);
    }

    public void select(boolean selected, SelectorView selectorView) {
        if (selectorView == null) {
            return;
        }
        // Deselecting leaves the map entry in place, and the listener is told either way.
        if (selected) {
            selectorMap.put(selectorView.getGroupTag(), selectorView);
        }
        selectorView.setSelected(selected);
        if (listener != null) {
            listener.onSelect(selectorView.getGroupTag(), selectorView.getSelectorTag(), selected);
        }

    }

    private void clearGroupSelection(SelectorView view) {
        SelectorView selected = findSelector(view.getGroupTag());
        if(selected!=null){
            selected.setSelected(false);
        }
    }

    /**
     * Runs the strategy first so that ExclusiveStrategy still sees the previous view in
     * selectorMap, then records the clicked view.
     */
    void onSelectorClick(SelectorView view) {

        if (strategy != null) {
            strategy.apply(view, this, listener);
        }
        selectorMap.put(view.getGroupTag(), view);
    }




    private class ToggleStrategy implements SelectStrategy {
        @Override
        public void apply(SelectorView view, SelectorGroup group, SelectListener listener) {
            SelectorGroup.this.select(!view.isSelected(), view);
        }
    }

    private class ExclusiveStrategy implements SelectStrategy {
        @Override
        public void apply(SelectorView view,  SelectorGroup group, SelectListener listener) {
            // Clears the previous view with setSelected directly, so the listener hears only the
            // new selection; clicking the tile that is already selected turns it off and back on.
            clearGroupSelection(view);
            SelectorGroup.this.select(true, view);
        }
    }
}
