/*
 * Throttles clicks per view id. Each bound view gets one shared listener, and a SparseArray keyed
 * by id holds the real listener, the last accepted click time and the minimum gap, so clicks
 * closer together than the gap are dropped instead of forwarded.
 */
package com.netease.leihuo.tracker.click;

import android.util.SparseArray;
import android.view.View;

public final class ClickThrottler {


    /**
     * Building an entry also installs the outer shared listener on the view, so constructing it is
     * what wires the view up.
     */
    public final class ClickEntry {
        View.OnClickListener listener;
        public long lastClickTime;
        long minIntervalMs;

        private ClickEntry(View view, View.OnClickListener onClickListener, long minIntervalMs) {
            this.listener = onClickListener;
            this.lastClickTime = 0L;
            this.minIntervalMs = minIntervalMs;
            if (view != null) {
                view.setOnClickListener(clickListener);
            }
        }
    }

    private static final String TAG = "ClickWrapper";
    private static final long DEFAULT_INTERVAL_MS = 200L;
    public final SparseArray<ClickEntry> entries;
    View.OnClickListener clickListener;

    public ClickThrottler() {
        this.entries = new SparseArray();
        this.clickListener = new View.OnClickListener() { 
            @Override public final void onClick(View view) {
                boolean handle = true;
                ClickEntry entry = entries.get(view.getId());
                if (entry == null) {
                    handle = false;
                } else {
                    // With a 200 ms gap, a click at 1000 is forwarded and stored, and one at 1150
                    // is dropped without moving lastClickTime, so one at 1210 passes. Because
                    // lastClickTime starts at 0, the first click always gets through.
                    long currentTimeMillis = System.currentTimeMillis();
                    // Drop clicks that arrive within the entry's minimum interval
                    if (currentTimeMillis - entry.lastClickTime < entry.minIntervalMs) {
                        new StringBuilder("click event is too frequent,").append(view.getId());
                        handle = false;
                    } else {
                        entry.lastClickTime = currentTimeMillis;
                    }
                }
                if (handle) {
                    entry.listener.onClick(view);
                }
            }

        };
    }


    /**
     * Zeroing the times lets the next click on every bound view through, whatever its interval.
     */
    private void resetTimestamps() {
        int i = 0;
        int size = entries.size();
        while (i < size) {
            entries.valueAt(i).lastClickTime = 0L;
            i++;
        }
    }

    public final void bind(View view, View.OnClickListener onClickListener) {
        bindWithInterval(view, onClickListener, DEFAULT_INTERVAL_MS);
    }

    public final void bindWithInterval(View view, View.OnClickListener onClickListener, long minIntervalMs) {
        if (view == null) {
            return;
        }
        // append replaces an entry with the same id, so all views sharing an id use the newest
        // listener and interval.
        entries.append(view.getId(), new ClickEntry(view, onClickListener, minIntervalMs));
    }

}
