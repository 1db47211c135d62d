// Stand-in for Google Play Games services v1 (play-services-games, not served): SnapshotMetadata.
package com.google.android.gms.games.snapshot;

public interface SnapshotMetadata {
    String getSnapshotId();

    String getUniqueName();

    String getTitle();

    String getDescription();

    String getDeviceName();

    long getLastModifiedTimestamp();
}
