/*
 * Coordinates clicks on selector items. A clicked item calls register, which runs the strategy set
 * by setMode and then records the item in a map keyed by group tag, so each group tag holds only
 * the last item clicked or selected. Single-select mode clears that recorded item before selecting
 * the new one, and toggle mode flips the clicked item.
 */
package com.wellevex.nosdk.selector;

import java.util.HashMap;

public class SelectorGroup {

    private SelectionStrategy strategy;
    private OnSelectionChangeListener selectionListener;
    private HashMap<String, SelectorItemView> items = new HashMap<>();

    // 1: single select, 2: toggle
    public void setMode(int mode) {
        // Any other value leaves the current strategy unchanged; with no strategy set, a click
        // only records the item.
        switch (mode) {
            case 1:
                strategy = new SingleSelectStrategy();
                break;
            case 2:
                strategy = new ToggleStrategy();
                break;
        }
    }

    public void setSelectionListener(OnSelectionChangeListener listener) {
        selectionListener = listener;
    }

    public SelectorItemView findItem(String tag) {
        return items.get(tag);
    }

    public void select(boolean selected, SelectorItemView selectedOne) {
        if (selectedOne == null) {
            return;
        }

        if (selected) {
            items.put(selectedOne.getGroupTag(), selectedOne);
        }

        // The listener is told even when the item already had this state, while the item's own
        // onSelectionChanged fires only on a real change.
        selectedOne.setSelected(selected);
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(selectedOne.getGroupTag(),
                selectedOne.getSelectorTag(), selected);
        }
    }

    private void deselectOthers(SelectorItemView current) {
        // Example: items A and then B are clicked under the same group tag; on B's click the map
        // still holds A, so A is cleared before B is selected and stored.
        SelectorItemView currentSelectedItem = findItem(current.getGroupTag());
        if (currentSelectedItem != null) {
            currentSelectedItem.setSelected(false);
        }
    }

    void register(SelectorItemView itemView) {
        if (strategy != null) {
            strategy.apply(itemView, this, selectionListener);
        }

        items.put(itemView.getGroupTag(), itemView);
    }

    private class SingleSelectStrategy implements SelectionStrategy {

        @Override
        public void apply(SelectorItemView selectedView, SelectorGroup selectorGroup, OnSelectionChangeListener selectionListener) {
            deselectOthers(selectedView);
            select(true, selectedView);
        }
    }

    private class ToggleStrategy implements SelectionStrategy {

        @Override
        public void apply(SelectorItemView selectedView, SelectorGroup selectorGroup, OnSelectionChangeListener selectionListener) {
            boolean selected = selectedView.isSelected();
            select(!selected, selectedView);
        }
    }

    public interface SelectionStrategy {
        void apply(SelectorItemView selectedView, SelectorGroup selectorGroup, OnSelectionChangeListener selectionListener);
    }

    public interface OnSelectionChangeListener {
        void onSelectionChanged(String group, String tag, boolean selected);
    }
}
