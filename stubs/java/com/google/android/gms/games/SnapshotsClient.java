package com.google.android.gms.games;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Play Games services' SnapshotsClient (not the real SDK): saved games are kept by unique
 * name for the whole process; opening a missing one without create fails. Conflict policies are not
 * applied: a conflict arises only while the conflicts hook is set.
 */
public class SnapshotsClient {
    /** Stand-in state: committed snapshots by unique name; tests may read, seed or clear it. */
    public static final Map<String, Snapshot> saved = new HashMap<>();
    /** Stand-in hook for tests: this many next open/resolveConflict answers are conflicts whose server snapshot is the kept one. */
    public static int conflicts = 0;

    SnapshotsClient() {}

    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound, int conflictPolicy) {
        return Games.answer(() -> opened(name, createIfNotFound));
    }

    /** Keeps the given snapshot as the resolved one and opens it again. */
    public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, Snapshot snapshot) {
        return Games.answer(() -> {
            saved.put(conflictId, snapshot);
            return opened(conflictId, true);
        });
    }

    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        byte[] data = snapshot.getSnapshotContents().readFully();
        SnapshotMetadata metadata = new SnapshotMetadata(snapshot.getMetadata().getUniqueName(), change.getDescription(), change.getCoverImage());
        return Games.answer(() -> {
            saved.put(metadata.getUniqueName(), new Snapshot(metadata, data));
            return metadata;
        });
    }

    /** Nothing is held open here, so closing without a commit only answers. */
    public Task<Void> discardAndClose(Snapshot snapshot) {
        return Games.answer(() -> null);
    }

    private static DataOrConflict<Snapshot> opened(String name, boolean create) throws ApiException {
        Snapshot kept = saved.get(name);
        if (kept == null && !create)
            throw new ApiException(new Status(26570)); // SNAPSHOT_NOT_FOUND
        Snapshot snapshot = kept == null ? new Snapshot(new SnapshotMetadata(name, null, null), new byte[0])
                : new Snapshot(kept.getMetadata(), kept.getSnapshotContents().readFully());
        if (conflicts > 0) {
            conflicts--;
            return new DataOrConflict<>(null, new SnapshotConflict(name, snapshot));
        }
        return new DataOrConflict<>(snapshot, null);
    }

    public static class DataOrConflict<T> {
        private final T data;
        private final SnapshotConflict conflict;

        DataOrConflict(T data, SnapshotConflict conflict) {
            this.data = data;
            this.conflict = conflict;
        }

        public boolean isConflict() { return conflict != null; }

        public T getData() { return data; }

        public SnapshotConflict getConflict() { return conflict; }
    }

    /** A conflict on one snapshot; its id is the snapshot's unique name. */
    public static class SnapshotConflict {
        private final String conflictId;
        private final Snapshot snapshot;

        SnapshotConflict(String conflictId, Snapshot snapshot) {
            this.conflictId = conflictId;
            this.snapshot = snapshot;
        }

        public String getConflictId() { return conflictId; }

        public Snapshot getSnapshot() { return snapshot; }
    }
}
