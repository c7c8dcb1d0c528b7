package at.quatevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.PicassoProvider;

import at.quatevo.android.model.MusicProvider;
import at.quatevo.android.ui.IntroActivity;
import at.quatevo.android.ui.MediaBrowserFragment;
import at.quatevo.android.ui.MediaRecyclerAdapter;
import at.quatevo.android.ui.MusicPlayerActivity;
import at.quatevo.android.utils.Luser;
import at.quatevo.android.utils.Sc;
import at.quatevo.android.utils.ScConst;
import at.quatevo.android.utils.mcpVars;
import at.quatevo.android.views.AnimatedSvgView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.api.ApiServer;

/** The start (splash, intro) and the main screen: browsing, paging, search, filter, drawer. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private Application app;
    /**
     * Kept so tests can build URLs from baseUrl() and reload the data with reset().
     */
    private ApiServer api;
    /** Kept here: the binder holds the service only weakly. */
    private MusicService service;

    @Before
    public void setUp() {
        api = StandIn.api();
        app = RuntimeEnvironment.getApplication();
        Luser.token = null;
        Luser.setUser(null, null, app);
        new MusicProvider(); // empties the cached sections
        Robolectric.setupContentProvider(PicassoProvider.class); // what the merged manifest's provider does
        // The screens' MediaBrowserCompat binds to this service.
        service = Device.musicService(app);
    }

    /**
     * Each round advances the main looper by 20 ms and sleeps 20 ms of real time, for up to 30 s
     * of wall-clock time; the final assert fails the test if the condition never held.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static MediaBrowserFragment list(Activity main) {
        // The list is a framework fragment, so it is looked up in getFragmentManager() by the tag
        // the screen gives it.
        return (MediaBrowserFragment) main.getFragmentManager().findFragmentByTag("uamp_list_container");
    }

    /** The rows the list shows, once it has loaded the given id. */
    private static List<String> rows(Activity main, String mediaId) throws InterruptedException {
        // The fragment can exist before it shows the requested id, and the refresh spinner stays
        // on while loading, so all four conditions are needed before the adapter holds the final
        // rows.
        idleUntil(() -> list(main) != null && mediaId.equals(list(main).getMediaId()) && list(main).getView() != null
                && !((SwipeRefreshLayout) list(main).getView().findViewById(R.id.srList)).isRefreshing());
        RecyclerView rv = list(main).getView().findViewById(R.id.rvData);
        MediaRecyclerAdapter adapter = (MediaRecyclerAdapter) rv.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).getDescription().getTitle().toString());
        }
        return titles;
    }

    /** The titles the stand-in API answers for a path, as the app shows them ("(Edit)" goes to "extra"). */
    private List<String> standIn(String path) throws Exception {
        try (InputStream in = new URL(api.baseUrl() + path).openStream()) {
            JSONArray array = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                // setupExtraInfo is applied so that titles with "(Edit)" match the shortened form
                // the app displays.
                titles.add(Sc.setupExtraInfo(array.getJSONObject(i)).getString("title"));
            }
            return titles;
        }
    }

    private static ActivityController<MusicPlayerActivity> mainScreen(Intent intent) {
        return Robolectric.buildActivity(MusicPlayerActivity.class, intent).setup();
    }

    /** Taps a drawer entry and lets the drawer close, which is when the entry acts. */
    private static void drawerItem(Activity main, int id) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Opening and closing without animation, followed by idle(), runs the menu action, which
        // happens only once the drawer has closed.
        drawer.openDrawer(GravityCompat.START, false);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        drawer.closeDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search returning the first visible Button with exactly this text, in child
     * order; it returns null when none matches, and callers click the result directly.
     */
    private static View button(View v, String text) {
        if (v instanceof Button && text.contentEquals(((Button) v).getText()) && v.getVisibility() == View.VISIBLE) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = button(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void firstStartShowsTheIntroWhichTracesTheLogoAndIsPassedOnce() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent intro = shadowOf(splash).getNextStartedActivity(); // the most recent: the top of the stack
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());

        // Granting these permissions up front keeps the intro from stopping to ask for them.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
        AnimatedSvgView logo = activity.findViewById(R.id.svglogo);
        // Three seconds of looper time let the logo's tracing animation draw before a frame is
        // captured.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Bitmap drawn = Bitmap.createBitmap(logo.getWidth(), logo.getHeight(), Bitmap.Config.ARGB_8888);
        logo.draw(new Canvas(drawn));
        assertTrue(drawn.getPixel(logo.getWidth() / 2, logo.getHeight() / 10) != 0); // the top of the "Q"

        // Four taps on NEXT should pass the last slide, finish the intro and store introPassed.
        for (int slide = 0; slide < 4; slide++) {
            button(activity.getWindow().getDecorView(), "NEXT").performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        assertTrue(mcpVars.getPrefsSettings(app).getBoolean(ScConst.introPassed, false));
    }

    @Test
    public void laterStartShowsTheMainScreenListingTheRootItems() throws Exception {
        // With introPassed stored, the splash goes straight to the main screen.
        mcpVars.getPrefsSettings(app).edit().putBoolean(ScConst.introPassed, true).apply();
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent started = shadowOf(splash).getNextStartedActivity();
        assertEquals(MusicPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MusicPlayerActivity main = mainScreen(started).get();
        assertEquals(Arrays.asList("Live", "Popular", "New", "Genres"), rows(main, "__ROOT__"));
    }

    @Test
    public void popularListsTheStandInsRowsAndTheNextPageOnScroll() throws Exception {
        MusicPlayerActivity main = mainScreen(new Intent()).get();
        rows(main, "__ROOT__");
        RecyclerView root = list(main).getView().findViewById(R.id.rvData);
        // Position 1 in the root list is Popular, matching the order asserted in the previous
        // test.
        root.findViewHolderForAdapterPosition(1).itemView.performClick(); // Popular

        assertEquals(standIn("/feed/?page=1&count=20&type=popular"), rows(main, "popular"));
        assertEquals("Popular", ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString());

        RecyclerView popular = list(main).getView().findViewById(R.id.rvData);
        // Scrolling far past the end triggers loading of page 2, which is appended to page 1.
        popular.scrollBy(0, 100000);
        List<String> both = standIn("/feed/?page=1&count=20&type=popular");
        both.addAll(standIn("/feed/?page=2&count=20&type=popular"));
        // The count must equal pages 1 and 2 together before rows() compares the titles in order.
        idleUntil(() -> popular.getAdapter().getItemCount() == both.size());
        assertEquals(both, rows(main, "popular"));
    }

    @Test
    public void searchFromTheToolbarListsTheFoundTracks() throws Exception {
        MusicPlayerActivity main = mainScreen(new Intent()).get();
        rows(main, "__ROOT__");
        shadowOf(main).clickMenuItem(R.id.action_search);
        br.com.mauker.materialsearchview.MaterialSearchView search = main.findViewById(R.id.search_view);
        assertTrue(search.isOpen());
        // Submitting the query opens the "tracks/" id with the query appended and closes the
        // search box.
        search.setQuery("sol", true);

        assertEquals(standIn("/search/?t=sol&type=&page=1&count=20"), rows(main, "tracks/sol"));
        assertFalse(search.isOpen());
    }

    @Test
    public void voiceSearchFromTheSearchBoxListsTheSpokenWordsTracks() throws Exception {
        ActivityController<MusicPlayerActivity> controller = mainScreen(new Intent());
        rows(controller.get(), "__ROOT__");
        shadowOf(controller.get()).clickMenuItem(R.id.action_search);
        // The search view's "Voice" button starts speech recognition for a result with request
        // code 42.
        button(controller.get().findViewById(R.id.search_view), "Voice").performClick();
        ShadowActivity.IntentForResult speech = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.intent.getAction());
        assertEquals(42, speech.requestCode);

        controller.pause().stop(); // the recognizer covers the screen, and hands the result back as the screen restarts
        shadowOf(Looper.getMainLooper()).idle();
        controller.restart();
        // Of the recognizer's candidate words, the first, "ambient", is the one the screen
        // searches for.
        shadowOf(controller.get()).receiveResult(speech.intent, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("ambient", "ambiance"))));
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle(); // the screen is recreated after every result
        assertEquals(standIn("/search/?t=ambient&type=&page=1&count=20"), rows(controller.get(), "tracks/ambient"));
        assertEquals("Search: ambient", ((Toolbar) controller.get().findViewById(R.id.toolbar)).getTitle().toString());
    }

    /** The genre dialog, once it lists its genres. */
    private static AlertDialog genres(Activity main) throws InterruptedException {
        shadowOf(main).clickMenuItem(R.id.action_genre);
        // The genres load asynchronously, so the dialog is used only once its items include
        // "Techno".
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null
                && Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).contains("Techno"));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The ids the screen's media browser is subscribed to (in the compat browser or the framework's). */
    private static List<String> subscriptions(MusicPlayerActivity main) {
        // Reads the media browser's subscription maps from internal fields by reflection: the
        // compat browser's own map and the framework browser's map are joined.
        Object impl = ReflectionHelpers.getField(main.getMediaBrowser(), "mImpl");
        List<String> ids = new ArrayList<>(((Map<String, ?>) ReflectionHelpers.getField(impl, "mSubscriptions")).keySet());
        ids.addAll(((Map<String, ?>) ReflectionHelpers.getField(ReflectionHelpers.getField(impl, "mBrowserObj"), "mSubscriptions")).keySet());
        return ids;
    }

    @Test
    public void genreFilterListsOnlyThatGenre() throws Exception {
        // the API's genres start with one that has no name, which the dialog leaves out
        JSONObject catalogue = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/catalogue.json")), StandardCharsets.UTF_8));
        JSONArray named = catalogue.getJSONArray("genres");
        // The new genre list starts with an entry that has an empty name, followed by the original
        // genres in their order.
        catalogue.put("genres", new JSONArray().put(new JSONObject().put("id", "misc").put("name", "")));
        for (int i = 0; i < named.length(); i++) catalogue.getJSONArray("genres").put(named.get(i));
        Path data = Files.createTempFile("catalogue", ".json");
        data.toFile().deleteOnExit();
        Files.write(data, catalogue.toString().getBytes(StandardCharsets.UTF_8));
        // The property is cleared right after api.reset(), so the altered file applies only to
        // that reset.
        System.setProperty("standin.data", data.toString());
        api.reset();
        System.clearProperty("standin.data");

        ActivityController<MusicPlayerActivity> controller = mainScreen(new Intent().putExtra("id", "popular").putExtra("title", "Popular"));
        MusicPlayerActivity main = controller.get();
        rows(main, "popular");
        AlertDialog genres = genres(main);
        // "All" comes first, and the unnamed genre is not listed.
        assertEquals("All", shadowOf(genres).getItems()[0]);
        shadowOf(genres).clickOnItem(Arrays.asList(shadowOf(genres).getItems()).indexOf("Techno"));

        List<String> techno = standIn("/feed/?page=1&count=20&type=popular&category=techno");
        idleUntil(() -> list(main).getView().findViewById(R.id.rvData) != null
                && ((RecyclerView) list(main).getView().findViewById(R.id.rvData)).getAdapter().getItemCount() == techno.size());
        assertEquals(techno, rows(main, "popular"));
        genres = genres(main);
        // Reopening the dialog shows Techno as the checked item, so the filter is remembered.
        assertEquals("Techno", shadowOf(genres).getItems()[genres.getListView().getCheckedItemPosition()]);
        genres.dismiss();

        // once stopped, the list hears of no id any more
        controller.pause().stop();
        // Idling lets the unsubscribe work posted on stop run before the maps are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new ArrayList<String>(), subscriptions(main));
    }

    @Test
    public void aFeedRowBoundAgainShowsOnlyTheNewItemsState() throws Exception {
        JSONObject anna = Sc.getQuateVoToken(app, "anna@example.org", "listen4ever");
        Luser.token = anna.getString(ScConst.token);
        Luser.setUser(Luser.token, anna, app);
        MusicPlayerActivity main = mainScreen(new Intent().putExtra("id", "feed").putExtra("title", "Feed")).get();
        List<String> feed = rows(main, "feed");
        RecyclerView rv = list(main).getView().findViewById(R.id.rvData);
        MediaRecyclerAdapter adapter = (MediaRecyclerAdapter) rv.getAdapter();
        // Rebinding one holder with different items mimics recycling: each bind must clear what
        // the previous item set.
        MediaRecyclerAdapter.ItemViewHolder row = (MediaRecyclerAdapter.ItemViewHolder) rv.findViewHolderForAdapterPosition(0);

        // the row, as the list recycles it: a set, a track anna likes, then one she does not, made at noon (GMT+1)
        adapter.bindViewHolder(row, feed.indexOf("Sol Sessions"));
        adapter.bindViewHolder(row, feed.indexOf("Night Shift"));
        // This checks that a liked track does get the filled heart, so its absence after the next
        // bind is meaningful.
        assertNotNull(row.mFavs.getCompoundDrawables()[0]);
        adapter.bindViewHolder(row, feed.indexOf("Glass Garden"));

        assertNull(((View) row.mImageView.getParent()).getBackground()); // no set's background
        assertNull(row.mFavs.getCompoundDrawables()[0]); // no filled heart
        // The expected text is built from the same instant with DateUtils, so the comparison does
        // not depend on the current time.
        long created = OffsetDateTime.parse("2024-06-15T12:00+01:00").toInstant().toEpochMilli();
        assertEquals(DateUtils.getRelativeTimeSpanString(main, created).toString(), row.mCreated.getText().toString());
    }

    @Test
    public void signOutFromTheDrawerAsksFirst() throws Exception {
        JSONObject anna = Sc.getQuateVoToken(app, "anna@example.org", "listen4ever");
        Luser.token = anna.getString(ScConst.token);
        Luser.setUser(Luser.token, anna, app);
        ActivityController<MusicPlayerActivity> controller = mainScreen(new Intent());
        rows(controller.get(), "__ROOT__");

        drawerItem(controller.get(), R.id.navigation_logout);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's title is checked against the same string resource, and the user is still
        // signed in until the button is pressed.
        assertEquals(app.getString(R.string.sign_out), shadowOf(ask).getTitle().toString());
        assertTrue(Luser.isLoggedIn());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(Luser.isLoggedIn());
        assertFalse(mcpVars.getPrefsSettings(app).contains("user"));
        NavigationView drawer = controller.get().findViewById(R.id.nav_view);
        // After signing out, the drawer offers the sign-in entry again.
        assertTrue(drawer.getMenu().findItem(R.id.navigation_login).isVisible());
    }

    @Test
    public void whatsNewFromTheDrawerShowsTheAppsChangeLog() throws Exception {
        ActivityController<MusicPlayerActivity> controller = mainScreen(new Intent());
        rows(controller.get(), "__ROOT__");

        drawerItem(controller.get(), R.id.navigation_whatsnew);
        AlertDialog log = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Change Log", shadowOf(log).getTitle().toString());
        // The change log is HTML loaded into a WebView, so the loaded data is read from the
        // WebView's shadow.
        String body = shadowOf((WebView) shadowOf(log).getView()).getLastLoadDataWithBaseURL().data;
        assertTrue(body, body.contains("1.0") && body.contains("equalizer"));
    }

    @Test
    public void languageSwitchRecreatesTheScreenInGerman() throws Exception {
        ActivityController<MusicPlayerActivity> controller = mainScreen(new Intent());
        rows(controller.get(), "__ROOT__");

        drawerItem(controller.get(), R.id.language);
        AlertDialog languages = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("English", "Deutsch"), Arrays.asList(shadowOf(languages).getItems()));
        // Item 1 is Deutsch, and choosing it stores "de" and recreates the screen with that
        // locale.
        shadowOf(languages).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("de", mcpVars.getPrefsSettings(app).getString("Language", ""));
        assertEquals("de", controller.get().getResources().getConfiguration().locale.getLanguage());
        // A string from the German resources shows that the resources really switched, not just
        // the stored setting.
        assertEquals("Beliebt", controller.get().getString(R.string.popular));
    }
}
