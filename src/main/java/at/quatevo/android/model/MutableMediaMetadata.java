package at.quatevo.android.model;

import android.support.v4.media.MediaMetadataCompat;

/**
 * Holds a track's metadata under its id; the metadata can be swapped when it is updated.
 */
public class MutableMediaMetadata {
    public final String trackId;
    public MediaMetadataCompat metadata;

    public MutableMediaMetadata(String trackId, MediaMetadataCompat metadata) {
        this.trackId = trackId;
        this.metadata = metadata;
    }
}
