/*
 * Supplies the metadata that MusicProvider iterates once to build its catalog, and declares a
 * custom metadata key.
 */
package at.quatevo.android.model;

import android.support.v4.media.MediaMetadataCompat;

import java.util.Iterator;

/**
 * Interface for musics providers.
 */
public interface MusicProviderSource {
	String CUSTOM_METADATA_TRACK_SOURCE = "__SOURCE__";

	Iterator<MediaMetadataCompat> iterator();
}
