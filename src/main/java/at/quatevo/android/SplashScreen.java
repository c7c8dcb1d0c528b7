/*
 * Routes app launch on a stored flag. Until the intro flag in the settings preferences is true, it
 * starts the intro on top of the player and the player's parent stack, so leaving the intro lands
 * on the player. Once the flag is set, it opens the player directly and finishes itself. The intro
 * path also sends a screen view and a download event to the application's Matomo tracker.
 */
package at.quatevo.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.TaskStackBuilder;

import at.quatevo.android.ui.IntroActivity;
import at.quatevo.android.ui.MusicPlayerActivity;
import at.quatevo.android.utils.ScConst;
import at.quatevo.android.utils.mcpVars;

import org.matomo.sdk.Tracker;
import org.matomo.sdk.extra.TrackHelper;

public class SplashScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences settings = mcpVars.getPrefsSettings(this);
        boolean introPassed = settings.getBoolean(ScConst.introPassed, false);
        // A missing key reads as false, so a fresh install takes the intro path.
        if (introPassed == false) {
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

            Intent mainIntent = new Intent(this, MusicPlayerActivity.class);
            stackBuilder.addNextIntentWithParentStack(mainIntent);

            Tracker tracker = ((mcpVars)getApplication()).getTracker();
            TrackHelper.track().screen("/activity_main/activity_settings").title("Settings").with(tracker);
            TrackHelper.track().download().with(tracker);

            Intent intent = new Intent(this, IntroActivity.class);
            stackBuilder.addNextIntent(intent);

            stackBuilder.startActivities();

        } else {
            Intent mainIntent = new Intent(this, MusicPlayerActivity.class);
            startActivity(mainIntent);
            finish();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
