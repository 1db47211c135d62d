// Stand-in for Google Play Games services v1 (play-services-games, not served): Snapshot, an opened saved game.
package com.google.android.gms.games.snapshot;

public interface Snapshot {
    SnapshotMetadata getMetadata();

    SnapshotContents getSnapshotContents();
}
