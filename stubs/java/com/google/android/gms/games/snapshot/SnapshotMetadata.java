package com.google.android.gms.games.snapshot;

import android.graphics.Bitmap;

/** Stand-in for Play Games services' SnapshotMetadata (not the real SDK): a saved game's unique name with the description and cover image of its last commit. */
public class SnapshotMetadata {
    private final String uniqueName;
    private final String description;
    private final Bitmap coverImage;

    public SnapshotMetadata(String uniqueName, String description, Bitmap coverImage) {
        this.uniqueName = uniqueName;
        this.description = description;
        this.coverImage = coverImage;
    }

    public String getUniqueName() { return uniqueName; }

    public String getDescription() { return description; }

    /** Stand-in only (the real metadata gives a URI): the committed cover image. */
    public Bitmap getCoverImage() { return coverImage; }
}
