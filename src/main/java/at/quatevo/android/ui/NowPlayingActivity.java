/*
 * Sends the launch to the right player: TvPlaybackActivity when the UI mode type is television,
 * MusicPlayerActivity otherwise.
 */
package at.quatevo.android.ui;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import at.quatevo.android.ui.tv.TvPlaybackActivity;
import at.quatevo.android.utils.Utils;

public class NowPlayingActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.l("onCreate");

        Intent intent;
        boolean isTv = ((UiModeManager) getSystemService(Context.UI_MODE_SERVICE))
                .getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;

        if (isTv) {
            Utils.l("Running on a TV Device");
            intent = new Intent(this, TvPlaybackActivity.class);
        } else {
            Utils.l("Running on a non-TV Device");
            intent = new Intent(this, MusicPlayerActivity.class);
        }

        startActivity(intent);

        // Finishes at once, so this screen does not stay on the back stack behind the player.
        finish();
    }
}
