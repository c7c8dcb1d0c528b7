/*
 * Compares a queue item's id with the active queue item id in the controller's playback state.
 */
package at.quatevo.android.utils;

import android.app.Activity;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;

public class QueueHelper {
    /**
     * True when the item is the session's active queue item.
     */
    public static boolean isQueueItemPlaying(Activity activity, MediaSessionCompat.QueueItem queueItem) {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
        // False with no controller or no state yet, so callers need not check either.
        return controller != null && controller.getPlaybackState() != null
                && controller.getPlaybackState().getActiveQueueItemId() == queueItem.getQueueId();
    }
}
