/*
 * Runs a first-launch intro of four slides through MaterialIntroActivity: a custom opening slide,
 * a slide offering the storage permissions, one offering the audio permissions, and a closing
 * slide. The closing slide gets a sign-in button only when no user is logged in; that button
 * closes the intro and opens LoginActivity. When the library reports the intro complete, onFinish
 * stores the introPassed flag in the settings preferences.
 */
package at.quatevo.android.ui;

import agency.tango.materialintroscreen.MaterialIntroActivity;
import agency.tango.materialintroscreen.MessageButtonBehaviour;
import agency.tango.materialintroscreen.SlideFragmentBuilder;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import at.quatevo.android.R;
import at.quatevo.android.ui.tv.LoginActivity;
import at.quatevo.android.utils.Luser;
import at.quatevo.android.utils.ScConst;
import at.quatevo.android.utils.mcpVars;
import at.quatevo.android.views.CustomFirstSlide;

public class IntroActivity extends MaterialIntroActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the final slide fade out as the intro exits.
        enableLastSlideAlphaExitTransition(true);
        addSlide(new CustomFirstSlide());

        // Slides appear in the order they are added, so this storage permission slide is the
        // second one.
        addSlide(new SlideFragmentBuilder()
                        .backgroundColor(R.color.md_deep_orange_a400)
                        .buttonsColor(R.color.md_deep_orange_900)
                        .possiblePermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})
                        .image(R.drawable.ic_data_usage_white)
                        .title(getResources().getString(R.string.save_data_title))
                        .description(getResources().getString(R.string.save_data_desc))
                        .build(),
                new MessageButtonBehaviour(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                    }
                }, getResources().getString(R.string.permission_granted)));

        // Third slide, built the same way for the audio permissions.
        addSlide(new SlideFragmentBuilder()
                        .backgroundColor(R.color.md_green_500)
                        .buttonsColor(R.color.md_green_900)
                        .possiblePermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS})
                        .image(R.drawable.ic_visualizer_white)
                        .title(getResources().getString(R.string.visualizer_title))
                        .description(getResources().getString(R.string.visualizer_desc))
                        .build(),
                new MessageButtonBehaviour(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                }, getResources().getString(R.string.permission_granted)));


        // Stays null for a logged-in user, and the last slide is then added without a message
        // button behaviour.
        MessageButtonBehaviour messageButtonBehaviour = null;
        if (!Luser.isLoggedIn()) {
            messageButtonBehaviour = new MessageButtonBehaviour(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // finish() runs first so the intro leaves the back stack; the activity can
                    // still start LoginActivity because it is not yet destroyed.
                    finish();
                    startActivity(new Intent(IntroActivity.this, LoginActivity.class));
                }
            }, getResources().getString(R.string.sign_in));
        }

        // Closing slide with an empty description; its button behaviour depends on the login check
        // above.
        addSlide(new SlideFragmentBuilder()
                        .backgroundColor(R.color.md_light_blue_700)
                        .buttonsColor(R.color.md_light_blue_900)
                        .image(R.drawable.ic_check_circle_white)
                        .title(getResources().getString(R.string.all_done))
                        .description("")
                        .build(),
                messageButtonBehaviour);
    }

    /**
     * Called by the library when the intro completes; apply() writes the flag in the background
     * after super.onFinish has run.
     */
    @Override
    public void onFinish() {
        super.onFinish();

        SharedPreferences.Editor e = mcpVars.getPrefsSettings(this).edit();
        e.putBoolean(ScConst.introPassed, true);
        e.apply();
    }
}
