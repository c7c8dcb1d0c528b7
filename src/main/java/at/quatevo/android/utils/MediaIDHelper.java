package at.quatevo.android.utils;

import android.app.Activity;
import android.content.Context;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;

/**
 * Media ids are "<category>/<sub>|<musicId>": the browse path, then the track after "|".
 * "__GENRE__/house|123" is track 123 in the house list; "genre/house" is a browsable folder.
 */
public class MediaIDHelper {
    private static final String CATEGORY_SEPARATOR = "/";
    private static final String LEAF_SEPARATOR = "|";

    /**
     * createMediaID("123", "__GENRE__", "house") gives "__GENRE__/house|123";
     * createMediaID(null, "playlists", "456") gives "playlists/456".
     */
    public static String createMediaID(String musicId, String... categories) {
        StringBuilder sb = new StringBuilder();
        if (categories != null) {
            for (int i = 0; i < categories.length; i++) {
                if (i > 0) {
                    sb.append(CATEGORY_SEPARATOR);
                }
                sb.append(categories[i]);
            }
        }
        if (musicId != null) {
            sb.append(LEAF_SEPARATOR).append(musicId);
        }
        return sb.toString();
    }

    /**
     * The part after "|"; an id without "|" is returned whole.
     */
    public static String extractMusicIDFromMediaID(String mediaID) {
        int pos = mediaID.indexOf(LEAF_SEPARATOR);
        if (pos >= 0) {
            return mediaID.substring(pos + 1);
        }
        return mediaID;
    }

    /**
     * The browse path split at "/": "__GENRE__/house|123" gives ["__GENRE__", "house"].
     */
    public static String[] getHierarchy(String mediaID) {
        int pos = mediaID.indexOf(LEAF_SEPARATOR);
        if (pos >= 0) {
            mediaID = mediaID.substring(0, pos);
        }
        return mediaID.split(CATEGORY_SEPARATOR);
    }

    /**
     * The browse path after its first category: "genre/x" gives "x". Null when there is none.
     */
    public static String extractBrowseCategoryValueFromMediaID(String mediaID) {
        int pos = mediaID.indexOf(LEAF_SEPARATOR);
        if (pos >= 0) {
            mediaID = mediaID.substring(0, pos);
        }
        int sep = mediaID.indexOf(CATEGORY_SEPARATOR);
        if (sep < 0) {
            return null;
        }
        return mediaID.substring(sep + 1);
    }

    public static boolean isBrowseable(String mediaID) {
        return !mediaID.contains(LEAF_SEPARATOR);
    }

    /**
     * True when the session's current track is the item's track.
     */
    public static boolean isMediaItemPlaying(Context context, MediaBrowserCompat.MediaItem mediaItem) {
        if (!(context instanceof Activity)) {
            return false;
        }
        MediaControllerCompat controller = MediaControllerCompat.getMediaController((Activity) context);
        if (controller == null || controller.getMetadata() == null || mediaItem.getMediaId() == null) {
            return false;
        }
        MediaMetadataCompat metadata = controller.getMetadata();
        String currentId = metadata.getDescription().getMediaId();
        return currentId != null
                && extractMusicIDFromMediaID(currentId).equals(extractMusicIDFromMediaID(mediaItem.getMediaId()));
    }
}
