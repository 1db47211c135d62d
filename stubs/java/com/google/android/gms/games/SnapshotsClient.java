// Stand-in for Google Play Games services v1 (play-services-games, not served): SnapshotsClient, here a small
// working saved-games store per signed-in account (kept in memory for the app) instead of Google's servers.
// A commit made from a copy opened before another commit landed becomes a conflict, which the next open reports
// (manual policy) or settles for the most recently modified copy; resolveConflict settles it by id.
package com.google.android.gms.games;

import android.content.Context;
import android.os.Build;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public class SnapshotsClient {
    public static final int RESOLUTION_POLICY_MANUAL = -1;
    public static final int RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED = 3;

    /** app -> (account + "/" + unique name) -> saved game */
    private static final Map<Context, Map<String, Slot>> STORE = new WeakHashMap<>();

    private final Map<String, Slot> slots;
    private final String account;

    SnapshotsClient(Context context, GoogleSignInAccount signedIn) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (STORE) {
            Map<String, Slot> map = STORE.get(app);
            if (map == null) {
                map = new HashMap<>();
                STORE.put(app, map);
            }
            slots = map;
        }
        account = signedIn.getId() != null ? signedIn.getId() : String.valueOf(signedIn.getEmail());
    }

    public Task<DataOrConflict<Snapshot>> open(String uniqueName, boolean createIfNotFound, int conflictPolicy) {
        synchronized (slots) {
            String key = account + "/" + uniqueName;
            Slot slot = slots.get(key);
            if (slot == null) {
                if (!createIfNotFound) {
                    return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR, "No snapshot " + uniqueName)));
                }
                slot = new Slot(key, uniqueName);
                slots.put(key, slot);
            }
            if (slot.conflicting != null) {
                if (conflictPolicy == RESOLUTION_POLICY_MANUAL) {
                    SnapshotConflict conflict = new SnapshotConflict(slot.conflictId, slot.open(slot.current),
                            slot.open(slot.conflicting), new Contents(slot.current.data));
                    return Tasks.forResult(new DataOrConflict<Snapshot>(null, conflict));
                }
                slot.settle(slot.conflicting.modified >= slot.current.modified ? slot.conflicting : slot.current);
            }
            return Tasks.forResult(new DataOrConflict<Snapshot>(slot.open(slot.current), null));
        }
    }

    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        synchronized (slots) {
            Opened opened = (Opened) snapshot;
            if (opened.contents.closed) {
                return Tasks.forException(new IllegalStateException("Snapshot already closed"));
            }
            opened.contents.closed = true;
            String description = change.getDescription() != null ? change.getDescription() : opened.version.description;
            Version written = new Version(opened.contents.bytes, description);
            Slot slot = opened.slot;
            // Conflicts in this stub come only from two copies opened in this app process against
            // the same in-memory slot, since every client of one application context shares it.
            // The real service also detects conflicts between commits made on different devices,
            // which this stub cannot see. While a conflict is pending, each later commit replaces
            // the held conflicting copy and its id.
            if (slot.conflicting == null && opened.baseCommit == slot.commits) {
                slot.current = written;
                slot.commits++;
            } else {
                // Another commit landed since this copy was opened.
                slot.conflicting = written;
                slot.conflictId = UUID.randomUUID().toString();
            }
            return Tasks.<SnapshotMetadata>forResult(new Metadata(slot, written));
        }
    }

    public Task<Void> discardAndClose(Snapshot snapshot) {
        synchronized (slots) {
            ((Opened) snapshot).contents.closed = true;
            return Tasks.forResult(null);
        }
    }

    /** Test hook: how many snapshots opened in this app are neither committed nor discarded. */
    public static int testOpenSnapshots(Context context) {
        Map<String, Slot> map;
        synchronized (STORE) {
            map = STORE.get(context.getApplicationContext());
        }
        int open = 0;
        if (map != null) {
            synchronized (map) {
                for (Slot slot : map.values()) {
                    for (Opened opened : slot.copies) {
                        if (!opened.contents.closed) open++;
                    }
                }
            }
        }
        return open;
    }

    public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, Snapshot snapshot) {
        synchronized (slots) {
            for (Slot slot : slots.values()) {
                if (slot.key.startsWith(account + "/") && slot.conflicting != null && slot.conflictId.equals(conflictId)) {
                    Opened chosen = (Opened) snapshot;
                    slot.settle(new Version(chosen.contents.bytes, chosen.version.description));
                    return Tasks.forResult(new DataOrConflict<Snapshot>(slot.open(slot.current), null));
                }
            }
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR, "No conflict " + conflictId)));
        }
    }

    public static class DataOrConflict<T> {
        private final T data;
        private final SnapshotConflict conflict;

        DataOrConflict(T data, SnapshotConflict conflict) {
            this.data = data;
            this.conflict = conflict;
        }

        public boolean isConflict() {
            return conflict != null;
        }

        public T getData() {
            return data;
        }

        public SnapshotConflict getConflict() {
            return conflict;
        }
    }

    public static class SnapshotConflict {
        private final String conflictId;
        private final Snapshot snapshot;
        private final Snapshot conflictingSnapshot;
        private final SnapshotContents resolutionContents;

        SnapshotConflict(String conflictId, Snapshot snapshot, Snapshot conflictingSnapshot, SnapshotContents resolutionContents) {
            this.conflictId = conflictId;
            this.snapshot = snapshot;
            this.conflictingSnapshot = conflictingSnapshot;
            this.resolutionContents = resolutionContents;
        }

        public String getConflictId() {
            return conflictId;
        }

        /** The saved copy. */
        public Snapshot getSnapshot() {
            return snapshot;
        }

        /** The copy whose commit clashed with it. */
        public Snapshot getConflictingSnapshot() {
            return conflictingSnapshot;
        }

        public SnapshotContents getResolutionSnapshotContents() {
            return resolutionContents;
        }
    }

    /** One written state of a saved game. */
    private static final class Version {
        final byte[] data;
        final String description;
        final long modified = System.currentTimeMillis();
        final String device = Build.MODEL;

        Version(byte[] data, String description) {
            this.data = data.clone();
            this.description = description;
        }
    }

    private static final class Slot {
        final String key;
        final String name;
        Version current = new Version(new byte[0], "");
        Version conflicting;
        String conflictId;
        int commits;
        final List<Opened> copies = new ArrayList<>();

        Slot(String key, String name) {
            this.key = key;
            this.name = name;
        }

        Opened open(Version version) {
            Opened opened = new Opened(this, version);
            copies.add(opened);
            return opened;
        }

        void settle(Version winner) {
            current = winner;
            conflicting = null;
            conflictId = null;
            commits++;
        }
    }

    private static final class Opened implements Snapshot {
        final Slot slot;
        final Version version;
        final int baseCommit;
        final Contents contents;

        Opened(Slot slot, Version version) {
            this.slot = slot;
            this.version = version;
            this.baseCommit = slot.commits;
            this.contents = new Contents(version.data);
        }

        @Override
        public SnapshotMetadata getMetadata() {
            return new Metadata(slot, version);
        }

        @Override
        public SnapshotContents getSnapshotContents() {
            return contents;
        }
    }

    private static final class Contents implements SnapshotContents {
        byte[] bytes;
        boolean closed;

        Contents(byte[] bytes) {
            this.bytes = bytes.clone();
        }

        @Override
        public byte[] readFully() throws IOException {
            if (closed) {
                throw new IOException("Snapshot contents closed");
            }
            return bytes.clone();
        }

        @Override
        public boolean writeBytes(byte[] content) {
            if (closed) {
                return false;
            }
            bytes = content.clone();
            return true;
        }
    }

    private static final class Metadata implements SnapshotMetadata {
        private final Slot slot;
        private final Version version;

        Metadata(Slot slot, Version version) {
            this.slot = slot;
            this.version = version;
        }

        @Override
        public String getSnapshotId() {
            return slot.key;
        }

        @Override
        public String getUniqueName() {
            return slot.name;
        }

        @Override
        public String getTitle() {
            return slot.name;
        }

        @Override
        public String getDescription() {
            return version.description;
        }

        @Override
        public String getDeviceName() {
            return version.device;
        }

        @Override
        public long getLastModifiedTimestamp() {
            return version.modified;
        }
    }
}
