/*
 * Connects to MusicService while the activity is started, and disconnects when it stops. Once
 * connected, it builds a MediaControllerCompat from the service's session token, registers it for
 * the activity, and then calls onMediaControllerConnected, so subclasses can use the controller
 * only from that point on.
 */
package at.quatevo.android.ui;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;

import at.quatevo.android.MusicService;
import at.quatevo.android.utils.Utils;

/**
 * Base activity for activities that need to show a playback control fragment: it connects a
 * MediaBrowserCompat to MusicService and sets the MediaController when connected.
 */
public abstract class BaseActivity extends ActionBarCastActivity implements MediaBrowserProvider {

    private MediaBrowserCompat mMediaBrowser;

    /**
     * A RemoteException here is only logged, and in that case onMediaControllerConnected is not
     * called.
     */
    private final MediaBrowserCompat.ConnectionCallback mConnectionCallback =
            new MediaBrowserCompat.ConnectionCallback() {
                @Override
                public void onConnected() {
                    Utils.l("onConnected");
                    try {
                        MediaControllerCompat mediaController = new MediaControllerCompat(
                                BaseActivity.this, mMediaBrowser.getSessionToken());
                        // Registered on the activity, so its fragments can look the controller up
                        // with MediaControllerCompat.getMediaController.
                        MediaControllerCompat.setMediaController(BaseActivity.this, mediaController);
                        onMediaControllerConnected();
                    } catch (RemoteException e) {
                        Utils.l(e, "could not connect media controller");
                    }
                }
            };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The browser is created once per activity instance and reused on each start, and it sends
        // no root hints.
        mMediaBrowser = new MediaBrowserCompat(this,
                new ComponentName(this, MusicService.class), mConnectionCallback, null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!mMediaBrowser.isConnected()) {
            mMediaBrowser.connect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Disconnects on every stop, and onStart connects again.
        mMediaBrowser.disconnect();
    }

    @Override
    public MediaBrowserCompat getMediaBrowser() {
        return mMediaBrowser;
    }

    protected void onMediaControllerConnected() {
        // empty implementation, can be overridden by clients.
    }
}
