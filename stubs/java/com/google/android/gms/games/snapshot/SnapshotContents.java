package com.google.android.gms.games.snapshot;

/** Stand-in for Play Games services' SnapshotContents (not the real SDK): the saved game's bytes, in memory. */
public class SnapshotContents {
    private byte[] data;

    SnapshotContents(byte[] data) {
        this.data = data;
    }

    public byte[] readFully() { return data; }

    public boolean writeBytes(byte[] content) {
        data = content;
        return true;
    }
}
