package at.quatevo.android.ui;

import android.support.v4.media.MediaBrowserCompat;

/**
 * Implemented by activities/fragments that want to provide a MediaBrowserCompat to
 * other Fragments.
 */
public interface MediaBrowserProvider {
    MediaBrowserCompat getMediaBrowser();
}
