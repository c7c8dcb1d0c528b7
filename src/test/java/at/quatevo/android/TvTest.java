/*
 * Exercises the Leanback TV screens and the TV prefetch into the media content provider, against
 * the test API server that StandIn resets before each test. setUp signs out, empties
 * MusicProvider's cached sections and the main results list, registers Picasso's provider,
 * switches the UI mode to television and binds MusicService so the screens' media browsers can
 * connect. The helpers build an activity, take its first fragment and wait for the rows a test
 * needs; clicks and actions are fed straight to the fragments' listeners. Several tests hold
 * AsyncTask work with ShadowPausedAsyncTask.overrideExecutor to control when loads return.
 */
package at.quatevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.app.DetailsSupportFragment;
import androidx.leanback.app.PlaybackSupportFragment;
import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.PlaybackControlsRow;
import androidx.leanback.widget.Row;

import com.squareup.picasso.PicassoProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import at.quatevo.android.data.FetchService;
import at.quatevo.android.data.MediaContract;
import at.quatevo.android.model.MusicProvider;
import at.quatevo.android.ui.ParseLinkActivity;
import at.quatevo.android.ui.tv.SearchActivity;
import at.quatevo.android.ui.tv.SearchFragment;
import at.quatevo.android.ui.tv.TvBrowseActivity;
import at.quatevo.android.ui.tv.TvDetailsActivity;
import at.quatevo.android.ui.tv.TvPlaybackActivity;
import at.quatevo.android.ui.tv.TvVerticalGridActivity;
import at.quatevo.android.utils.Luser;
import at.quatevo.android.utils.Sc;
import at.quatevo.android.utils.mcpVars;

/** The TV screens (issue 9) and the TV prefetch into the content provider (issue 10). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class TvTest {
    private mcpVars app;
    /** Held here: its binder holds it only weakly. */
    private MusicService service;

    @Before
    public void setUp() {
        StandIn.api();
        Device.mediaPlayer(60000);
        app = (mcpVars) RuntimeEnvironment.getApplication();
        Luser.token = null;
        Luser.setUser(null, null, app);
        new MusicProvider(); // empties the cached sections
        // A fresh list, so the recommendation test reads only the results this test's browse
        // screen loads.
        mcpVars.mainResults = new CopyOnWriteArrayList<>();
        Robolectric.setupContentProvider(PicassoProvider.class); // what the merged manifest's provider does
        // The prefetch writes only in television mode, so the mode is set before any screen or
        // service starts.
        uiMode(Configuration.UI_MODE_TYPE_TELEVISION);
        // The screens' MediaBrowserCompat binds to this service.
        service = Device.musicService(app);
    }

    private void uiMode(int type) {
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(type);
    }


    /** The list row under this header, or null. */
    private static ListRow row(ObjectAdapter rows, String title) {
        // Returns the first ListRow whose header name equals title. A null adapter, as a details
        // screen has before its load, gives null instead of throwing, which lets the waits poll
        // with it.
        for (int i = 0; rows != null && i < rows.size(); i++) {
            if (rows.get(i) instanceof ListRow && title.equals(((ListRow) rows.get(i)).getHeaderItem().getName())) {
                return (ListRow) rows.get(i);
            }
        }
        return null;
    }

    /**
     * Counts the matching rows, to show a row was added once and not again by a second load;
     * unlike row it needs a non-null adapter.
     */
    private static int rows(ObjectAdapter rows, String title) {
        int n = 0;
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i) instanceof ListRow && title.equals(((ListRow) rows.get(i)).getHeaderItem().getName())) n++;
        }
        return n;
    }

    /**
     * Cards in these rows are MediaBrowserCompat.MediaItem objects; anything else fails the cast.
     */
    private static String title(Object item) {
        return ((MediaBrowserCompat.MediaItem) item).getDescription().getTitle().toString();
    }

    private static <T> T fragment(FragmentActivity a, Class<T> type) {
        // Each of these activities is expected to host one fragment, the first in its manager; a
        // wrong type fails with ClassCastException.
        return type.cast(a.getSupportFragmentManager().getFragments().get(0));
    }

    /** The browse screen once its popular row holds the stand-in's first page. */
    private BrowseSupportFragment browse() throws Exception {
        BrowseSupportFragment browse = fragment(Robolectric.buildActivity(TvBrowseActivity.class).setup().get(), BrowseSupportFragment.class);
        // The Popular row can exist before its cards arrive, so the wait checks both its presence
        // and a full first page of twenty.
        Device.idleUntil(() -> row(browse.getAdapter(), "Popular") != null && row(browse.getAdapter(), "Popular").getAdapter().size() == 20);
        return browse;
    }

    private static void click(BrowseSupportFragment browse, String rowTitle, int index) {
        ListRow row = row(browse.getAdapter(), rowTitle);
        // Calls the browse fragment's click listener directly with the card and its row, without
        // any views.
        browse.getOnItemViewClickedListener().onItemClicked(null, row.getAdapter().get(index), null, row);
    }

    @Test
    public void browseShowsTheStandInsRows() throws Exception {
        BrowseSupportFragment browse = browse();
        assertEquals("Sol Sessions 01", title(row(browse.getAdapter(), "Popular").getAdapter().get(0)));
        // The Genres row loads on its own, so its four cards are awaited separately; the header
        // loop checks only presence, not order.
        Device.idleUntil(() -> row(browse.getAdapter(), "Genres").getAdapter().size() == 4);
        assertEquals("House", title(row(browse.getAdapter(), "Genres").getAdapter().get(0)));
        for (String header : new String[]{"Discover", "Live", "New", "Sign in", "Refresh", "Eq", "New waveform"}) {
            boolean found = false;
            for (int i = 0; i < browse.getAdapter().size(); i++) {
                found |= header.equals(((Row) browse.getAdapter().get(i)).getHeaderItem().getName());
            }
            assertTrue(header, found);
        }
    }

    @Test
    public void aCardPlaysIntoThePlaybackScreen() throws Exception {
        BrowseSupportFragment browse = browse();
        // The title is read before the click, to compare with the playback screen's item.
        String tapped = title(row(browse.getAdapter(), "Popular").getAdapter().get(1));
        click(browse, "Popular", 1);

        Intent started = shadowOf(browse.getActivity()).getNextStartedActivity();
        assertEquals(TvPlaybackActivity.class.getName(), started.getComponent().getClassName());
        // The playback screen is built from the intent the click recorded, so it gets the extras
        // the browse screen passed.
        PlaybackSupportFragment controls = fragment(Robolectric.buildActivity(TvPlaybackActivity.class, started).setup().get(), PlaybackSupportFragment.class);
        // playing: the play/pause action offers pause
        Device.idleUntil(() -> controls.getAdapter().size() == 1 && ((PlaybackControlsRow.PlayPauseAction) ((PlaybackControlsRow)
                controls.getAdapter().get(0)).getPrimaryActionsAdapter().get(1)).getIndex() == PlaybackControlsRow.PlayPauseAction.PAUSE);
        // The controls row's item is the playing track's metadata; its total time comes from the
        // metadata's duration, and it shows three primary actions, play/pause at index 1.
        PlaybackControlsRow row = (PlaybackControlsRow) controls.getAdapter().get(0);
        MediaMetadataCompat track = (MediaMetadataCompat) row.getItem();
        assertEquals(tapped, track.getDescription().getTitle().toString());
        assertEquals(track.getLong(MediaMetadataCompat.METADATA_KEY_DURATION), row.getTotalTime());
        assertEquals(3, row.getPrimaryActionsAdapter().size());
    }

    /**
     * Opens the vertical grid for a browse id, with the title it shows, both passed as extras.
     */
    private static VerticalGridSupportFragment grid(String mediaId, String title) {
        return fragment(Robolectric.buildActivity(TvVerticalGridActivity.class, new Intent()
                .putExtra("at.quatevo.android.MEDIA_ID", mediaId).putExtra("at.quatevo.android.BROWSE_TITLE", title)).setup().get(), VerticalGridSupportFragment.class);
    }

    /** Half a second of main looper and network threads, for loads that may have started. */
    private static void settle() throws InterruptedException {
        // 25 steps of 20 ms looper time plus 20 ms real sleep, about half a second, so a load that
        // should not happen has had time to show up.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    @Test
    public void aCategoryGridLoadsItsNextPage() throws Exception {
        VerticalGridSupportFragment grid = grid("popular", "Popular");
        assertEquals("Popular", grid.getTitle());
        Device.idleUntil(() -> grid.getAdapter().size() == 20);
        // Selecting the last of the twenty cards loads the next page, which brings the grid to
        // thirty.
        grid.setSelectedPosition(19);
        Device.idleUntil(() -> grid.getAdapter().size() == 30);
    }

    @Test
    public void aShortPageEndsTheCategoryGrid() throws Exception {
        VerticalGridSupportFragment techno = grid("genre/techno", "Techno");
        // Techno has three tracks, less than a page, so selecting its last card must load nothing
        // more.
        Device.idleUntil(() -> techno.getAdapter().size() == 3);
        techno.setSelectedPosition(2);
        settle();
        assertEquals(3, techno.getAdapter().size());
        VerticalGridSupportFragment house = grid("genre/house", "House");
        // House fills one page of twenty and then a short page of two; after that short page,
        // selecting the last card adds nothing.
        Device.idleUntil(() -> house.getAdapter().size() == 20);
        house.setSelectedPosition(19);
        Device.idleUntil(() -> house.getAdapter().size() == 22);
        house.setSelectedPosition(21);
        settle();
        assertEquals(22, house.getAdapter().size());
    }

    /** The search screen once its results for the query are there. */
    private static SearchFragment search(String query) throws Exception {
        SearchFragment search = fragment(Robolectric.buildActivity(SearchActivity.class).setup().get(), SearchFragment.class);
        // Submitting the query starts the search; the helper returns once a first results row is
        // there.
        search.onQueryTextSubmit(query);
        Device.idleUntil(() -> search.getResultsAdapter().size() > 0);
        return search;
    }

    @Test
    public void aSearchShowsResults() throws Exception {
        ObjectAdapter rows = search("warehouse").getResultsAdapter();
        // For this query the first results row is headed Warehouse and holds at least one card.
        assertEquals("Warehouse", ((ListRow) rows.get(0)).getHeaderItem().getName());
        assertTrue(((ListRow) rows.get(0)).getAdapter().size() > 0);
    }

    @Test
    public void aSearchedUserOpensTheirDetails() throws Exception {
        SearchFragment search = search("house"); // Users: Mira Sol, Nordlicht
        ListRow users = row(search.getResultsAdapter(), "Users");
        // Opens each of the two users' details in turn; the fragment's click listener is a private
        // field, reached by reflection.
        for (int i = 0; i < 2; i++) {
            ((OnItemViewClickedListener) ReflectionHelpers.getField(search, "mOnItemViewClickedListener")).onItemClicked(null, users.getAdapter().get(i), null, users);
            // Each click's started intent opens TvDetailsActivity, awaited until its Tracks row
            // appears.
            DetailsSupportFragment details = details(shadowOf(search.getActivity()).getNextStartedActivity(), "Tracks");
            assertEquals(title(users.getAdapter().get(i)), detailsTitle(details));
            assertEquals(List.of("Follow", "Show music"), actions(details));
        }
    }

    /** The details screen the intent opens, once its list row is there. */
    private static DetailsSupportFragment details(Intent intent, String rowTitle) throws Exception {
        FragmentActivity a = Robolectric.buildActivity(TvDetailsActivity.class, intent).setup().get();
        DetailsSupportFragment details = fragment(a, DetailsSupportFragment.class);
        // The adapter is set only once the media has loaded, so both it and the named row are
        // awaited.
        Device.idleUntil(() -> details.getAdapter() != null && row(details.getAdapter(), rowTitle) != null);
        return details;
    }

    private static List<String> actions(DetailsSupportFragment details) {
        List<String> labels = new ArrayList<>();
        // The overview row is taken to be the adapter's first item; labels come back in action
        // order.
        ObjectAdapter actions = ((DetailsOverviewRow) details.getAdapter().get(0)).getActionsAdapter();
        for (int i = 0; i < actions.size(); i++) labels.add(((Action) actions.get(i)).getLabel1().toString());
        return labels;
    }

    private static String detailsTitle(DetailsSupportFragment details) {
        return ((MediaMetadataCompat) ((DetailsOverviewRow) details.getAdapter().get(0)).getItem()).getDescription().getTitle().toString();
    }

    @Test
    public void aTracksDetailsShowItsRelatedRow() throws Exception {
        // A track opened by id extra 101 gets a Related row and the track action set.
        DetailsSupportFragment details = details(new Intent().putExtra("id", "101"), "Related");
        assertTrue(detailsTitle(details).startsWith("Morning Tide"));
        assertEquals(List.of("Play now", "User info", "Related tracks"), actions(details));
        Device.idleUntil(() -> row(details.getAdapter(), "Related").getAdapter().size() > 0);
    }

    /**
     * Hands an action id to the overview presenter's click listener, as pressing the button would;
     * the ids used here are 1 play all, 2 reversed, 3 shuffle and 5 user info.
     */
    private static void act(DetailsSupportFragment details, int actionId) {
        ((FullWidthDetailsOverviewRowPresenter) details.getAdapter().getPresenter(details.getAdapter().get(0)))
                .getOnActionClickedListener().onActionClicked(new Action(actionId));
    }

    @Test
    public void aTracksUserInfoOpensTheUsersDetails() throws Exception {
        DetailsSupportFragment track = details(new Intent().putExtra("id", "101"), "Related");
        act(track, 5); // User info
        DetailsSupportFragment user = details(shadowOf(track.getActivity()).getNextStartedActivity(), "Tracks");
        assertEquals("Mira Sol", detailsTitle(user));
        assertEquals(List.of("Follow", "Show music"), actions(user));
    }

    @Test
    public void aDetailsScreenRecreatedBeforeItsMediaLoadedLoadsIt() throws Exception {
        // The track's fetch is held, so the first activity never gets its media; held is never
        // run.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add); // the fetch of the track has not come back
        ActivityController<TvDetailsActivity> c = Robolectric.buildActivity(TvDetailsActivity.class, new Intent().putExtra("id", "101")).setup();
        ShadowPausedAsyncTask.overrideExecutor(null);
        // recreate builds a new activity with normal execution, which has to fetch the track again
        // by itself.
        c.recreate();
        DetailsSupportFragment details = fragment(c.get(), DetailsSupportFragment.class);
        Device.idleUntil(() -> details.getAdapter() != null && row(details.getAdapter(), "Related") != null);
        assertTrue(detailsTitle(details).startsWith("Morning Tide"));
    }

    @Test
    public void aSetsPlayActionsWaitForItsTracks() throws Exception {
        List<Runnable> held = new ArrayList<>();
        // With the executor held, both of the set's loads wait, and only the details row's task is
        // released first.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        TvDetailsActivity a = Robolectric.buildActivity(TvDetailsActivity.class, new Intent().putExtra("at.quatevo.android.MEDIA_ID", "playlists/301")).setup().get();
        Device.idleUntil(() -> held.size() == 2); // the set's details row, then its tracks
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.get(0).run();
        DetailsSupportFragment set = fragment(a, DetailsSupportFragment.class);
        Device.idleUntil(() -> set.getAdapter() != null && MediaControllerCompat.getMediaController(a) != null);
        assertEquals(List.of("Play all", "User info", "Reversed"), actions(set));
        for (int id : new int[]{1, 2, 3}) act(set, id); // Play all, Reversed, Shuffle
        // No screen was started: without tracks none of the three play actions does anything.
        assertNull(shadowOf(a).getNextStartedActivity());
        // Releasing the tracks task fills the Tracks row, after which Play all opens the playback
        // screen.
        held.get(1).run();
        Device.idleUntil(() -> row(set.getAdapter(), "Tracks") != null);
        act(set, 1);
        assertEquals(TvPlaybackActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** What opening a site link starts on TV. */
    private static Intent link(String url) {
        // Builds the link parser for a VIEW intent of the URL and returns the intent it started.
        return shadowOf(Robolectric.buildActivity(ParseLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get()).getNextStartedActivity();
    }

    @Test
    public void siteLinksShowTheirDetails() throws Exception {
        // On a device the screen connects to MusicService before the link resolves.
        Intent nightFerry = link("https://quatevo.at/mirasol/night-ferry");
        List<Runnable> resolve = new ArrayList<>();
        // The resolve task is held until the media browser has connected, the order the comment
        // above describes.
        ShadowPausedAsyncTask.overrideExecutor(resolve::add);
        TvDetailsActivity a = Robolectric.buildActivity(TvDetailsActivity.class, nightFerry).setup().get();
        Device.idleUntil(() -> a.getMediaBrowser().isConnected());
        ShadowPausedAsyncTask.overrideExecutor(null); // from here the app's serial executor, as on a device
        resolve.forEach(Runnable::run);
        DetailsSupportFragment track = fragment(a, DetailsSupportFragment.class);
        // The Related row must reach twenty cards; the extra settle lets any second load land, so
        // the row count then proves the row was added only once.
        Device.idleUntil(() -> track.getAdapter() != null && row(track.getAdapter(), "Related") != null
                && row(track.getAdapter(), "Related").getAdapter().size() == 20);
        settle();
        assertEquals("Night Ferry", detailsTitle(track));
        assertEquals(List.of("Play now", "User info", "Related tracks"), actions(track));
        assertEquals(1, rows(track.getAdapter(), "Related"));
        // A set link opens the set's details with its five tracks in a single Tracks row.
        DetailsSupportFragment set = details(link("https://quatevo.at/anna/set/301-sunday-slow"), "Tracks");
        assertEquals("Sunday Slow", detailsTitle(set));
        assertEquals(List.of("Play all", "User info", "Reversed"), actions(set));
        assertEquals(5, row(set.getAdapter(), "Tracks").getAdapter().size());
        assertEquals(1, rows(set.getAdapter(), "Tracks"));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the resolve runs here: what it throws fails the test
        DetailsSupportFragment none = fragment(Robolectric.buildActivity(TvDetailsActivity.class, link("https://quatevo.at/mirasol/nothing")).setup().get(), DetailsSupportFragment.class);
        shadowOf(Looper.getMainLooper()).idle();
        // An unknown link leaves the details screen with no adapter.
        assertNull(none.getAdapter());
    }

    private void signIn() {
        // Asks the API for a token with a sign-in email and password and stores the token and user
        // JSON where the screens read them; optString gives an empty string if no token came back.
        JSONObject anna = Sc.getQuateVoToken(app, "anna@example.org", "listen4ever");
        Luser.token = anna.optString("token");
        Luser.user = anna;
    }

    @Test
    public void aSetPlaysShuffled() throws Exception {
        signIn();
        BrowseSupportFragment browse = browse();
        // Signed in, the browse screen adds a Sets row, here with two sets.
        Device.idleUntil(() -> row(browse.getAdapter(), "Sets") != null && row(browse.getAdapter(), "Sets").getAdapter().size() == 2);
        assertEquals("Warehouse Nights", title(row(browse.getAdapter(), "Sets").getAdapter().get(1)));
        click(browse, "Sets", 1);
        DetailsSupportFragment details = details(shadowOf(browse.getActivity()).getNextStartedActivity(), "Tracks");
        assertEquals(List.of("Play all", "User info", "Reversed"), actions(details));
        ObjectAdapter tracks = row(details.getAdapter(), "Tracks").getAdapter();
        Device.idleUntil(() -> tracks.size() == 6);
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(details.getActivity());
        List<List<MediaSessionCompat.QueueItem>> queues = new ArrayList<>();
        // Records every queue the session announces, so both the queue that playing sets and the
        // one after shuffling can be seen.
        controller.registerCallback(new MediaControllerCompat.Callback() {
            @Override
            public void onQueueChanged(List<MediaSessionCompat.QueueItem> queue) {
                queues.add(queue);
            }
        });
        // Sets offer Play all, User info and Reversed on screen; the action listener also takes
        // the fragment's Shuffle (id 3).
        FullWidthDetailsOverviewRowPresenter presenter = (FullWidthDetailsOverviewRowPresenter) details.getAdapter().getPresenter(details.getAdapter().get(0));
        // Action 3 is Shuffle, which the listener takes although no such button is on screen.
        presenter.getOnActionClickedListener().onActionClicked(new Action(3));

        Device.idleUntil(() -> queues.size() >= 2); // the queue played, then shuffled
        assertEquals(TvPlaybackActivity.class.getName(), shadowOf(details.getActivity()).getNextStartedActivity().getComponent().getClassName());
        List<String> played = new ArrayList<>();
        for (MediaSessionCompat.QueueItem item : queues.get(queues.size() - 1)) played.add(item.getDescription().getTitle().toString());
        List<String> set = new ArrayList<>();
        for (int i = 0; i < tracks.size(); i++) set.add(title(tracks.get(i)));
        assertEquals(set.get(0), played.get(0)); // the started track plays on, first
        // Six titles, all from the set: a permutation of it with the first track kept in place.
        assertEquals(6, played.size());
        assertTrue(played.containsAll(set));
        assertEquals(set.get(0), controller.getMetadata().getDescription().getTitle().toString());
    }

    @Test
    public void theTestRecommendationIsPosted() throws Exception {
        BrowseSupportFragment browse = browse();
        Device.idleUntil(() -> row(browse.getAdapter(), "New waveform").getAdapter().size() == 1);
        // Clicking the single New waveform card posts one notification; its title is the first
        // main result, and its content intent opens TvDetailsActivity with that item's metadata
        // under RecommendKey.
        click(browse, "New waveform", 0);

        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(mcpVars.mainResults.get(0).getDescription().getTitle(), posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE));
        Intent opens = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(TvDetailsActivity.class.getName(), opens.getComponent().getClassName());
        MediaMetadataCompat item = opens.getParcelableExtra(TvDetailsActivity.RecommendKey);
        assertEquals(mcpVars.mainResults.get(0).getDescription().getMediaId(), item.getDescription().getMediaId());
    }

    private int providerRows() {
        // Counts all rows of the media table; try-with-resources closes the cursor.
        try (Cursor c = app.getContentResolver().query(MediaContract.MediaEntry.CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    /** The name in the provider's row of this id, or null. */
    private String providerName(String id) {
        // Filters on COLUMN_ID with a bound argument; only the first matching row is read.
        try (Cursor c = app.getContentResolver().query(MediaContract.MediaEntry.CONTENT_URI, null,
                MediaContract.MediaEntry.COLUMN_ID + " = ?", new String[]{id}, null)) {
            return c.moveToFirst() ? c.getString(c.getColumnIndex(MediaContract.MediaEntry.COLUMN_NAME)) : null;
        }
    }

    private static void runUntilStopped(Intent intent) throws Exception {
        // Runs one start command and waits until the service stops itself, so its writes are done
        // before the rows are counted.
        ServiceController<FetchService> fetch = Robolectric.buildService(FetchService.class, intent).create().startCommand(0, 1);
        Device.idleUntil(() -> shadowOf(fetch.get()).isStoppedBySelf());
    }

    @Test
    public void theTvBrowseScreenPrefetchesIntoTheProvider() throws Exception {
        // Started in normal mode, the service finishes without writing a row.
        uiMode(Configuration.UI_MODE_TYPE_NORMAL);
        runUntilStopped(new Intent(app, FetchService.class));
        assertEquals(0, providerRows()); // nothing is written on a phone

        uiMode(Configuration.UI_MODE_TYPE_TELEVISION);
        // Building the TV browse screen starts FetchService; running that intent writes the twenty
        // popular tracks, keyed by track id.
        Robolectric.buildActivity(TvBrowseActivity.class).setup();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FetchService.class.getName(), started.getComponent().getClassName());
        runUntilStopped(started);
        assertEquals(20, providerRows());
        assertEquals("Sol Sessions 01", providerName("105"));
    }

    @Test
    public void theSignedInPrefetchIsTheFeedsFirstPage() throws Exception {
        signIn();
        Robolectric.buildActivity(TvBrowseActivity.class).setup();
        // Signed in, the prefetch takes the feed's first page instead, and that page includes set
        // 303.
        runUntilStopped(shadowOf(app).getNextStartedService());
        assertEquals(20, providerRows());
        assertEquals("Sol Sessions", providerName("303")); // a set of her feed's first page
    }
}
