/*
 * Subclasses set their layout in onCreate and start loading in onMediaControllerConnected, which
 * runs again after each new connection. getMediaBrowser gives their fragments the same browser. On
 * suspension the activity's controller is cleared, so code asking for it gets null until the next
 * connection.
 */
package at.quatevo.android.ui.tv;

import android.content.ComponentName;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;

import androidx.fragment.app.FragmentActivity;

import at.quatevo.android.MusicService;

import static at.quatevo.android.utils.Utils.l;

/**
 * A TV screen with a MediaBrowserCompat connection to MusicService, connected in onStart and
 * disconnected in onStop. Each connection sets the activity's MediaController, then calls
 * onMediaControllerConnected.
 */
public abstract class TvMediaActivity extends FragmentActivity {

    private MediaBrowserCompat mMediaBrowser;

    protected abstract void onMediaControllerConnected();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built once per activity instance, then reused by connect and disconnect on each start
        // and stop.
        mMediaBrowser = new MediaBrowserCompat(this,
                new ComponentName(this, MusicService.class), mConnectionCallback, null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connecting is asynchronous, and mConnectionCallback.onConnected runs once it succeeds.
        mMediaBrowser.connect();
    }

    @Override
    protected void onStop() {
        // The fragments stop first (in super.onStop), while the browser is still connected, so
        // they can unsubscribe.
        super.onStop();
        mMediaBrowser.disconnect();
    }

    public MediaBrowserCompat getMediaBrowser() {
        return mMediaBrowser;
    }

    private final MediaBrowserCompat.ConnectionCallback mConnectionCallback =
            new MediaBrowserCompat.ConnectionCallback() {
                @Override
                public void onConnected() {
                    l("onConnected: session token " + mMediaBrowser.getSessionToken());
                    // The catch covers both building the controller and the subclass hook, so an
                    // exception thrown in onMediaControllerConnected is also only logged.
                    try {
                        MediaControllerCompat.setMediaController(TvMediaActivity.this,
                                new MediaControllerCompat(TvMediaActivity.this, mMediaBrowser.getSessionToken()));
                        onMediaControllerConnected();
                    } catch (Exception e) {
                        l(e, "could not connect media controller");
                    }
                }

                @Override
                public void onConnectionSuspended() {
                    l("onConnectionSuspended");
                    MediaControllerCompat.setMediaController(TvMediaActivity.this, null);
                }
            };
}
