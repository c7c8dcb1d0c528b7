/*
 * Hosts the TV playback screen, connecting to MusicService through a media browser and passing the
 * session's metadata and playback state to the TvPlaybackFragment found in its layout. onResume
 * starts the connection, and mConnectionCallback then builds a controller, stores it on the
 * activity and registers mMediaControllerCallback, which forwards later changes to the fragment.
 * onStop unregisters that callback, disconnects and drops the browser, so each return to the
 * foreground connects again. Left and right key presses on the skip actions are turned into seeks
 * of 10 seconds, and a granted permission result prompts the fragment to recheck permissions.
 */
package at.quatevo.android.ui.tv;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.PlaybackControlsRow;

import at.quatevo.android.MusicService;
import at.quatevo.android.R;
import at.quatevo.android.utils.Utils;

public class TvPlaybackActivity extends FragmentActivity {
    /**
     * Looked up from the layout in onCreate; the callbacks check it for null before use.
     */
    private TvPlaybackFragment mPlaybackFragment;
    private MediaBrowserCompat mMediaBrowser;
    /**
     * Cached on the first key press; while it is still null, each key press looks it up again.
     */
    private MediaControllerCompat controller;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tv_playback_controls);

        // This cast depends on the layout's fragment with this id being a TvPlaybackFragment.
        mPlaybackFragment = (TvPlaybackFragment) getSupportFragmentManager()
            .findFragmentById(R.id.playback_controls_fragment);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The browser is created anew after each stop. Later resumes that find it still connected
        // replay onConnected so the controller and fragment are refreshed without a new
        // connection.
        if (mMediaBrowser == null) {
            mMediaBrowser = new MediaBrowserCompat(this,
                new ComponentName(this, MusicService.class), mConnectionCallback, null);
            mMediaBrowser.connect();
        }
        else if (mMediaBrowser.isConnected()) {
            mConnectionCallback.onConnected();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();

        Utils.l("Activity onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();

        Utils.l("Activity onStop");

        if (MediaControllerCompat.getMediaController(this) != null) {
            MediaControllerCompat.getMediaController(this)
                .unregisterCallback(mMediaControllerCallback);
        }
        // Nulling the browser makes the next onResume build a new one, since disconnect ends the
        // old connection.
        if (mMediaBrowser != null) {
            mMediaBrowser.disconnect();
            mMediaBrowser = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
         switch (requestCode) {
            case 1: {
                // An empty result array leaves the screen unchanged, and so does any request code
                // other than 1.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // after getting the correct permission, we can again do the request
                    mPlaybackFragment.checkPermissions();

                    // the visualizer may already exist; set up its renderer now that permission is granted
                    if (mPlaybackFragment.mVisualizer!=null) {
                        mPlaybackFragment.initRenderer();
                    }

                    Utils.l("permission granted");
                }
            }
        }
    }

    private long mLastKeyDownEvent = 0;
    protected Action mSelectedAction;


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Before the browser connects, no controller is stored on the activity, so this stays null
        // until a key press that comes after onConnected.
        if (controller==null) {
            controller = MediaControllerCompat.getMediaController(TvPlaybackActivity.this);
        }

        // left/right on the skip actions seek 10 seconds back/forward
        if (mSelectedAction instanceof PlaybackControlsRow.SkipPreviousAction
                && event.getKeyCode()== KeyEvent.KEYCODE_DPAD_LEFT) {
            mLastKeyDownEvent = System.currentTimeMillis();
            if (controller != null && controller.getMetadata() != null) {
                controller.getMetadata().getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
                // A current time of 45000 ms gives a seek target of 35000 ms.
                long seek = (long) mPlaybackFragment.mPlaybackControlsRow.getCurrentTime() - 10000;
                mPlaybackFragment.seekTo(seek);
            }
            // The key is consumed even when no seek happens because the controller or its metadata
            // is missing.
            return true;
        }
        else if (mSelectedAction instanceof PlaybackControlsRow.SkipNextAction
                && event.getKeyCode()== KeyEvent.KEYCODE_DPAD_RIGHT) {
            mLastKeyDownEvent = System.currentTimeMillis();
            if (controller != null && controller.getMetadata() != null) {
                controller.getMetadata().getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
                // A current time of 45000 ms gives a seek target of 55000 ms.
                long seek = (long) mPlaybackFragment.mPlaybackControlsRow.getCurrentTime() + 10000;
                mPlaybackFragment.seekTo(seek);
            }
            return true;
        }

        // Every other key, and left or right on any other action, gets the default handling.
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Registered in onConnected and unregistered in onStop and onConnectionSuspended, so it only
     * receives changes while the activity holds a live controller.
     */
    private final MediaControllerCompat.Callback mMediaControllerCallback
            = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(final PlaybackStateCompat state) {
            Utils.l("onPlaybackStateChanged, state=",state);
            if (mPlaybackFragment == null) {
                return;
            }
            // Buffering states are not forwarded, so the fragment keeps showing the last state
            // that was not buffering.
            if (state.getState() != PlaybackStateCompat.STATE_BUFFERING) {
                mPlaybackFragment.updatePlaybackState(state);
            }
        }

        @Override
        public void onMetadataChanged(final MediaMetadataCompat metadata) {
            Utils.l("onMetadataChanged, title=",metadata.getDescription().getTitle());

            if (mPlaybackFragment == null) {
                return;
            }

            mPlaybackFragment.updateMetadata(metadata);
        }
    };

    private final MediaBrowserCompat.ConnectionCallback mConnectionCallback =
            new MediaBrowserCompat.ConnectionCallback() {

                @Override
                public void onConnected() {
                    Utils.l("onConnected");

                    // Catching Exception here keeps a failure while building the controller or
                    // updating the fragment from leaving the connection callback.
                    try {
                        // The controller must be set on the activity before registering, because
                        // onStop and onConnectionSuspended look it up from the activity to
                        // unregister. A replayed onConnected first unregisters from the last one.
                        if (MediaControllerCompat.getMediaController(TvPlaybackActivity.this) != null) {
                            MediaControllerCompat.getMediaController(TvPlaybackActivity.this)
                                .unregisterCallback(mMediaControllerCallback);
                        }
                        MediaControllerCompat mediaController = new MediaControllerCompat(
                            TvPlaybackActivity.this, mMediaBrowser.getSessionToken());
                        MediaControllerCompat.setMediaController(
                            TvPlaybackActivity.this, mediaController);
                        mediaController.registerCallback(mMediaControllerCallback);

                        MediaMetadataCompat metadata = mediaController.getMetadata();
                        // Playback state is pushed only together with metadata, so a session with
                        // no current item leaves the fragment unchanged until the callbacks report
                        // something.
                        if (metadata != null) {
                            mPlaybackFragment.updateMetadata(metadata);
                            mPlaybackFragment.updatePlaybackState(mediaController.getPlaybackState());
                        }
                    }
                    catch (Exception e) {
                        Utils.l(e,"could not connect media controller");
                    }
                }

                @Override
                public void onConnectionFailed() {
                    Utils.l("onConnectionFailed");
                }

                @Override
                public void onConnectionSuspended() {
                    Utils.l("onConnectionSuspended");
                    MediaControllerCompat.getMediaController(TvPlaybackActivity.this)
                            .unregisterCallback(mMediaControllerCallback);
                    // Clearing the stored controller makes onStop's null check skip the
                    // unregister, since it was already done here.
                    MediaControllerCompat.setMediaController(TvPlaybackActivity.this, null);

                }
            };


}
