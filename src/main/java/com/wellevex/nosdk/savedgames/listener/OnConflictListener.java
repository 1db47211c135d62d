/*
 * Receives a saved-game conflict: its id and the two clashing snapshots.
 */
package com.wellevex.nosdk.savedgames.listener;

import com.google.android.gms.games.snapshot.Snapshot;

public interface OnConflictListener {

    void onConflict(String conflictId, Snapshot snapshot, Snapshot conflictingSnapshot);
}
