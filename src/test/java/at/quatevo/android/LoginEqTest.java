package at.quatevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.squareup.picasso.PicassoProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import at.quatevo.android.ui.MusicPlayerActivity;
import at.quatevo.android.ui.tv.EqActivity;
import at.quatevo.android.ui.tv.LoginActivity;
import at.quatevo.android.utils.Luser;
import at.quatevo.android.utils.mcpVars;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoginEqTest.DeviceEqualizer.class)
public class LoginEqTest {
    /**
     * Typed as mcpVars so tests can read its mEqualizer field directly.
     */
    private mcpVars app;
    /**
     * The settings store where sign-in writes "user" and the equalizer screen writes EQBands,
     * EQPreset, EQPresets and the enable flags.
     */
    private SharedPreferences prefs;
    /** Held here: the binder keeps only a weak reference to the service. */
    private MusicService service;

    @Before
    public void setUp() {
        // Robolectric's Spinner otherwise reports a selection at once, not after layout as Android does.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        StandIn.api();
        Robolectric.setupContentProvider(PicassoProvider.class); // what the merged manifest's provider does
        app = (mcpVars) RuntimeEnvironment.getApplication();
        prefs = mcpVars.getPrefsSettings(app);
        // Both the static token and the stored user are cleared, so no test starts signed in.
        Luser.token = null;
        Luser.setUser(null, null, app);
        // The equalizer settings are static and outlive a test.
        mcpVars.EQEnabled = false;
        mcpVars.BassBoostEnabled = false;
        mcpVars.BassBoostValue = 0;
        mcpVars.EQpresetPos = 0;
        mcpVars.EQcsv = "";
    }

    @After
    public void tearDown() {
        // Cleared so that test classes run afterwards get Robolectric's default Spinner behaviour.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** Runs main-looper work until the condition holds; the sign-in runs on a background thread. */

    /** Lets the screens' MediaBrowserCompat reach MusicService, as the device would. */
    private void bindMusicService() {
        service = Device.musicService(app);
    }

    /**
     * setup() runs create, start, resume and visible; the click only starts the sign-in, and the
     * method returns without waiting, so each caller waits for its own outcome.
     */
    private static Activity signIn(String email, String password) {
        Activity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.etEmail)).setText(email);
        ((EditText) a.findViewById(R.id.etPassword)).setText(password);
        a.findViewById(R.id.btnSignIn).performClick();
        return a;
    }

    /**
     * The boolean extra, "logout" or "refresh", makes the login screen do that action instead of
     * showing the form.
     */
    private static Activity start(String extra) {
        return Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra(extra, true)).setup().get();
    }

    @Test
    public void signsInAndRootListsTheUsersItems() throws Exception {
        Activity a = signIn("anna@example.org", "listen4ever");
        // The screen finishes only once the background sign-in has succeeded; until then the
        // result code is not set.
        Device.idleUntil(a::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(Luser.isLoggedIn());
        assertEquals("k-anna-7f3e", Luser.user.optString("key"));
        assertEquals("s-anna-91cd", Luser.user.optString("secret"));
        // The token is persisted inside the JSON stored under "user", and it must equal the one
        // held statically.
        assertEquals(Luser.token, new JSONObject(prefs.getString("user", "")).getString("token"));
        bindMusicService();
        MediaBrowserCompat browser = new MediaBrowserCompat(app, new ComponentName(app, MusicService.class),
                new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        // Connecting is asynchronous, so subscribing before isConnected would be too early.
        Device.idleUntil(browser::isConnected);
        List<String> ids = new ArrayList<>();
        browser.subscribe("__ROOT__", new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> items) {
                for (MediaBrowserCompat.MediaItem item : items) {
                    ids.add(item.getMediaId());
                }
            }
        });
        // The first onChildrenLoaded fills ids; waiting for it to be non-empty avoids asserting on
        // a list that is still loading.
        Device.idleUntil(() -> !ids.isEmpty());
        // These ids are the root entries a signed-in user gets; each is checked separately, so the
        // failure message names the missing one.
        for (String id : new String[]{"feed", "tracks", "likes", "history", "playlists", "followers", "following"}) {
            assertTrue(id, ids.contains(id));
        }
    }

    @Test
    public void refusesAnEmptyFieldAndAWrongPassword() throws Exception {
        // An empty password is refused at once with an error on the field, so there is nothing to
        // wait for.
        Activity a = signIn("anna@example.org", "");
        assertNotNull(((EditText) a.findViewById(R.id.etPassword)).getError());

        // A fresh screen is built; a wrong password is only known after the request returns, so
        // the test waits for tvError to appear and then checks that the form is still open.
        a = signIn("anna@example.org", "wrong");
        View error = a.findViewById(R.id.tvError);
        Device.idleUntil(() -> error.getVisibility() == View.VISIBLE);
        assertFalse(a.isFinishing());
        assertTrue(a.findViewById(R.id.btnSignIn).isShown());
        assertFalse(Luser.isLoggedIn());
    }

    @Test
    public void signsOutAfterAsking() throws Exception {
        // Setting both the static token and the stored user simulates a signed-in session without
        // a network sign-in.
        Luser.token = "t-anna-2b8a";
        Luser.setUser(Luser.token, new JSONObject().put("username", "Anna Berger"), app);
        // The logout extra opens a confirmation dialog; it is an androidx AlertDialog, hence the
        // cast before pressing its positive button.
        Activity a = start("logout");
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The sign-out that follows the click is posted to the main looper and runs only after
        // this idle.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertFalse(Luser.isLoggedIn());
        // Signing out removes the "user" key altogether, not just the token inside it.
        assertFalse(prefs.contains("user"));
    }

    @Test
    public void refreshFetchesTheUserWithTheStoredToken() throws Exception {
        Luser.token = "t-anna-2b8a";
        Luser.setUser(Luser.token, new JSONObject().put("username", "old"), app);
        Activity a = start("refresh");
        Device.idleUntil(a::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("Anna Berger", Luser.user.optString("username"));
        assertEquals("k-anna-7f3e", Luser.user.optString("key"));
    }

    /**
     * The device's equalizer: Robolectric's has 5 bands but no levels or presets; here -15..15 dB,
     * all at 0, and the presets Warm and Bright, which set every band to 300 and 600.
     */
    @Implements(Equalizer.class)
    public static class DeviceEqualizer extends ShadowEqualizer {
        /**
         * The array length is the preset count that is reported, and an index into it is the
         * preset number the app sends.
         */
        private static final String[] PRESETS = {"Warm", "Bright"};

        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            // duplicate() leaves the caller's buffer position untouched; the first int is the
            // parameter id and the second int, where present, is its argument.
            ByteBuffer p = parameter.duplicate().order(ByteOrder.nativeOrder());
            int param = p.getInt(0);
            if (param == 1) {
                // Two shorts in native order, -1500 and 1500, are the level range the javadoc
                // gives as -15..15 dB; rewind() lets the reader start at byte 0.
                return Optional.of((ByteBuffer) ByteBuffer.allocate(4).order(ByteOrder.nativeOrder())
                        .putShort((short) -1500).putShort((short) 1500).rewind());
            }
            if (param == 7) return Optional.of(shortBuffer(PRESETS.length));
            // The second int selects the preset, and the name gets a trailing NUL like a native C
            // string; for example index 1 yields "Bright\0".
            if (param == 8) return Optional.of(ByteBuffer.wrap((PRESETS[p.getInt(4)] + "\0").getBytes()));
            // Requests with id 2 get a zeroed two-byte buffer, so band levels read 0 until
            // something sets them; all other ids fall through to Robolectric.
            return param == 2 ? Optional.of(ByteBuffer.allocate(2)) : super.getDefaultParameter(parameter);
        }

        @Implementation
        @Override
        protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
            // Only the preset-selection call, with a 4-byte parameter, is intercepted; every other
            // set goes straight to the parent at the end.
            if (psize == 4 && ByteBuffer.wrap(param).order(ByteOrder.nativeOrder()).getInt(0) == 6) { // usePreset
                short preset = ByteBuffer.wrap(value).order(ByteOrder.nativeOrder()).getShort(0);
                // An out-of-range preset is rejected before any band is touched.
                if (preset < 0 || preset >= PRESETS.length) return AudioEffect.ERROR_BAD_VALUE;
                // Each band is written through the parent's store under an 8-byte key of id 2 and
                // the band index, to (preset + 1) * 300: Warm, preset 0, gives 300 and Bright,
                // preset 1, gives 600.
                for (int band = 0; band < 5; band++) {
                    byte[] key = ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putInt(2).putInt(band).array();
                    super.native_setParameter(8, key, 2, shortBuffer((preset + 1) * 300).array());
                }
            }
            // The preset call itself still reaches the parent after the band writes, so the choice
            // is recorded as well.
            return super.native_setParameter(psize, param, vsize, value);
        }

        /**
         * Builds the two-byte native-order value used both for answers and for band writes; it is
         * rewound so it reads from the start.
         */
        private static ByteBuffer shortBuffer(int value) {
            return (ByteBuffer) ByteBuffer.allocate(2).order(ByteOrder.nativeOrder()).putShort((short) value).rewind();
        }
    }

    /** A saved custom preset, "Mine", chosen on the equalizer screen: band 0 at 150. */
    private void mineChosen(int position) {
        // The static fields and the stored settings are set together, as the screen itself would
        // leave them; commit() writes synchronously, so a screen created next reads the values.
        mcpVars.EQEnabled = true;
        mcpVars.EQcsv = "150,0,0,0,0,";
        prefs.edit().putString("EQPresets", "[{\"title\":\"Mine\",\"eq\":\"150,0,0,0,0,\"}]").putInt("EQPreset", position).commit();
    }

    private short band0() {
        // Reads from the app's shared equalizer, so MusicService must be bound first or the field
        // stays unset.
        return app.mEqualizer.getBandLevel((short) 0);
    }

    @Test
    public void eqBuiltInPresetsComeAfterTheCustomOnes() throws Exception {
        bindMusicService();
        mineChosen(1);
        ActivityController<EqActivity> c = Robolectric.buildActivity(EqActivity.class).create();
        // After create() alone no level has been applied yet; the saved preset takes effect only
        // once the list selects it.
        assertEquals(0, band0()); // no built-in preset before the list selects Mine
        c.start().postCreate(null).resume().visible();
        idle();
        Spinner presets = (Spinner) c.get().findViewById(R.id.spiPresets);
        // The expected order is Default, then the saved custom presets, then the device's built-in
        // presets, then Custom, so stored position 1 is Mine.
        assertEquals(List.of("Default", "Mine", "Warm", "Bright", "Custom"), List.of(0, 1, 2, 3, 4).stream().map(presets::getItemAtPosition).toList());
        assertEquals(150, band0());

        // Position 2 is Warm, so the shadow sets every band to 300, and the screen stores both the
        // band values and the new position.
        presets.setSelection(2);
        idle();
        assertEquals(300, band0());
        assertTrue(prefs.getString("EQBands", ""), prefs.getString("EQBands", "").startsWith("300,"));
        assertEquals(2, prefs.getInt("EQPreset", 0));
    }

    @Test
    public void aTrackPlaysWithTheChosenCustomPreset() throws Exception {
        Device.mediaPlayer(60000);
        bindMusicService();
        mineChosen(1);
        MediaBrowserCompat browser = new MediaBrowserCompat(app, new ComponentName(app, MusicService.class),
                new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        Device.idleUntil(browser::isConnected);
        List<MediaBrowserCompat.MediaItem> popular = new ArrayList<>();
        browser.subscribe("popular", new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> items) {
                popular.addAll(items);
            }
        });
        Device.idleUntil(() -> !popular.isEmpty());
        // Starting playback through the session is what creates and enables the equalizer, which
        // then takes band 0 from EQcsv, 150.
        new MediaControllerCompat(app, browser.getSessionToken()).getTransportControls().playFromMediaId(popular.get(0).getMediaId(), null);
        // Playback sets up the equalizer asynchronously, so the test waits for it to exist and to
        // be enabled.
        Device.idleUntil(() -> app.mEqualizer != null && app.mEqualizer.getEnabled());
        assertEquals(150, band0());
    }

    @Test
    public void eqSwitchedOffThenAPresetSavedOrDeleted() throws Exception {
        bindMusicService();
        mineChosen(-1);
        EqActivity a = Robolectric.buildActivity(EqActivity.class).setup().get();
        idle();
        View eq = a.findViewById(R.id.cbEnableEQ);
        View presetButton = a.findViewById(R.id.btnToggleCustomPreset);
        // The first click turns the equalizer off, since mineChosen enabled it.
        eq.performClick(); // off: the effect is released
        idle();
        presetButton.performClick(); // Custom is selected: save
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Off");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Saving works while the equalizer is off: exactly one preset, named "Off", is stored.
        assertEquals(1, new JSONArray(prefs.getString("EQPresets", "[]")).length());

        eq.performClick(); // on, to choose Mine, and off again
        Spinner presets = (Spinner) a.findViewById(R.id.spiPresets);
        // Position 1 is Mine, the only saved preset at that point.
        presets.setSelection(1);
        idle();
        eq.performClick();
        idle();
        presetButton.performClick(); // Mine is selected: delete
        idle();
        assertEquals(0, new JSONArray(prefs.getString("EQPresets", "[]")).length());
        assertEquals(4, presets.getCount());
        // Deleting Mine leaves Default, Warm, Bright and Custom, so the count is 4 and Warm moves
        // up to position 1.
        assertEquals("Warm", presets.getItemAtPosition(1));
    }

    private static void idle() {
        // Advances the paused main looper's clock by 600 ms and runs everything due in that span,
        // including delayed posts that a plain idle() would leave waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void eqOnBandMovedPresetSavedAndChosenAfterRestart() throws Exception {
        bindMusicService();
        ActivityController<EqActivity> c = Robolectric.buildActivity(EqActivity.class).setup();
        EqActivity a = c.get();
        a.findViewById(R.id.cbEnableEQ).performClick();
        idle();
        // The first child of llBands is band 0's row, whose second child is its SeekBar.
        SeekBar band = (SeekBar) ((ViewGroup) ((ViewGroup) a.findViewById(R.id.llBands)).getChildAt(0)).getChildAt(1);
        // One DPAD_RIGHT step moves band 0 from 0 to 150, which the next two assertions check in
        // the effect and in EQBands.
        band.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        idle();
        short level = app.mEqualizer.getBandLevel((short) 0);
        assertEquals(150, level);
        assertTrue(prefs.getString("EQBands", "").startsWith("150,"));

        a.findViewById(R.id.btnToggleCustomPreset).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Mine");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Mine", new JSONArray(prefs.getString("EQPresets", "[]")).getJSONObject(0).getString("title"));
        // The first screen is fully destroyed, so the second one can only restore its state from
        // what was stored.
        c.pause().stop().destroy();

        a = Robolectric.buildActivity(EqActivity.class).setup().get();
        idle();
        Spinner presets = (Spinner) a.findViewById(R.id.spiPresets);
        assertEquals("Mine", presets.getSelectedItem());
        assertTrue(((CheckBox) a.findViewById(R.id.cbEnableEQ)).isChecked());
        assertTrue(mcpVars.EQEnabled);
        assertTrue(prefs.getBoolean("EQEnabled", false));
        assertEquals(1, mcpVars.EQpresetPos);
        assertEquals(1, prefs.getInt("EQPreset", 0));
        // The restored screen reapplies Mine, so band 0 reads the same level as before the
        // restart.
        assertEquals(level, app.mEqualizer.getBandLevel((short) 0));
    }

    /** OneSignal handles the app's losing and regaining focus (with its location part) on the main thread and its own. */
    @Test
    public void mainScreenAndEqualizerPausedAndResumed() throws Exception {
        List<Throwable> uncaught = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler catches exceptions on every thread, including OneSignal's own
        // thread, which would otherwise go unseen; finally restores the previous handler for later
        // tests.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            bindMusicService();
            for (Class<? extends Activity> screen : List.of(MusicPlayerActivity.class, EqActivity.class)) {
                ActivityController<? extends Activity> c = Robolectric.buildActivity(screen).setup();
                idle();
                c.pause();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // OneSignal marks focus lost after 2 s
                // A real sleep lets OneSignal's background thread run, since idling the looper
                // advances only main-thread work.
                Thread.sleep(500);
                c.resume();
                idle();
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // Comparing against an empty list makes a failure print the exceptions that were caught.
        assertEquals(new ArrayList<Throwable>(), uncaught);
    }

    @Test
    public void bassBoostSetLandsInSettings() throws Exception {
        bindMusicService();
        EqActivity a = Robolectric.buildActivity(EqActivity.class).setup().get();
        // Bass boost is turned on before the bar is moved, so the move is applied and stored.
        a.findViewById(R.id.cbEnableBassBoost).performClick();
        SeekBar bass = (SeekBar) a.findViewById(R.id.sbBassBoost);
        bass.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // Waiting for the screen's media controller gives the screen time to connect to the
        // service and finish its posted work.
        Device.idleUntil(() -> MediaControllerCompat.getMediaController(a) != null);

        assertTrue(mcpVars.BassBoostEnabled);
        // The stored value is ten times the bar's progress, and it must be positive after one step
        // right.
        assertEquals(bass.getProgress() * 10, mcpVars.BassBoostValue);
        assertTrue(mcpVars.BassBoostValue > 0);
        assertTrue(prefs.getBoolean("BassBoostEnabled", false));
        assertEquals(mcpVars.BassBoostValue, prefs.getInt("BassBoostValue", 0));
    }
}
