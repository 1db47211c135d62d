/*
 * Result of opening a snapshot: the data or conflict on success, an error message on failure, then
 * completion.
 */
package com.wellevex.nosdk.savedgames;

import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;

/**
 * 打开Snapshot的回调接口
 */
public interface SnapshotCallback {
    void onSnapshotOpened(SnapshotsClient.DataOrConflict<Snapshot> dataOrConflict);
    void onFailure(String message);
    void onComplete();
}
