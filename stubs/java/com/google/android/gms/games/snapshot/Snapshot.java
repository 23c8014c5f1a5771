package com.google.android.gms.games.snapshot;

/** Stand-in for Play Games services' Snapshot (not the real SDK): a saved game's metadata and contents, held in memory (so its data is always valid). */
public class Snapshot {
    private final SnapshotMetadata metadata;
    private final SnapshotContents contents;

    public Snapshot(SnapshotMetadata metadata, byte[] data) {
        this.metadata = metadata;
        this.contents = new SnapshotContents(data);
    }

    public boolean isDataValid() { return true; }

    public SnapshotMetadata getMetadata() { return metadata; }

    public SnapshotContents getSnapshotContents() { return contents; }
}
