/*
 * Shows the equalizer screen by placing EqSetupFragment in eq_container, while a
 * MediaBrowserCompat stays connected to MusicService as long as the activity is started. On
 * connection it sets a MediaControllerCompat built from the session token. If the controller can't
 * be built, the error is logged and the activity has no controller.
 */
package at.quatevo.android.ui.tv;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;

import androidx.appcompat.app.AppCompatActivity;

import at.quatevo.android.MusicService;
import at.quatevo.android.R;
import at.quatevo.android.utils.Utils;

/**
 * Hosts EqSetupFragment, which sets its own toolbar. The MediaController set here is the one the
 * fragment's master volume reads.
 */
public class EqActivity extends AppCompatActivity {
    private MediaBrowserCompat mMediaBrowser;

    private final MediaBrowserCompat.ConnectionCallback mConnectionCallback =
            new MediaBrowserCompat.ConnectionCallback() {
                @Override
                public void onConnected() {
                    try {
                        MediaControllerCompat.setMediaController(EqActivity.this,
                                new MediaControllerCompat(EqActivity.this, mMediaBrowser.getSessionToken()));
                    } catch (RemoteException e) {
                        Utils.l(e, "could not connect media controller");
                    }
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eq);
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            // replace leaves exactly one fragment in the container on a fresh start.
            getFragmentManager().beginTransaction().replace(R.id.eq_container, new EqSetupFragment()).commit();
        }
        mMediaBrowser = new MediaBrowserCompat(this,
                new ComponentName(this, MusicService.class), mConnectionCallback, null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Skips connect when the browser is already connected. onStop disconnects, so each start
        // normally connects anew.
        if (!mMediaBrowser.isConnected()) {
            mMediaBrowser.connect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Drops the session link while stopped. The controller set on connection stays on the
        // activity.
        mMediaBrowser.disconnect();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The fragment's toolbar shows the up arrow.
        finish();
        // Returning true tells AppCompat that the up navigation was handled.
        return true;
    }
}
