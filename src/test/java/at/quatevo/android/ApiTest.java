/*
 * Robolectric tests that drive the app's data classes after StandIn.api() has run. They cover
 * paged section, genre and user loads through MusicProvider, search through MusicSearchProvider,
 * sign-in with Sc, and the HttpCache behaviour of Utils.getJsonArray. Asynchronous loads hand
 * their result to an AtomicReference, which await polls while running the main looper. Login
 * state, forceReload and the cached sections are static, so setUp resets them before each test.
 */
package at.quatevo.android;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaMetadataCompat;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import at.quatevo.android.model.MusicProvider;
import at.quatevo.android.model.MusicSearchProvider;
import at.quatevo.android.model.SearchJSONSource;
import at.quatevo.android.utils.Luser;
import at.quatevo.android.utils.Sc;
import at.quatevo.android.utils.Utils;
import at.quatevo.android.utils.mcpVars;

/** The app's data paths against the stand-in API (catalogue: stubs/data/catalogue.json). */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    private Context ctx;

    @Before
    public void setUp() {
        StandIn.api();
        ctx = RuntimeEnvironment.getApplication();
        Luser.user = null;
        Luser.token = null;
        mcpVars.forceReload = false;
        new MusicProvider(); // empties the cached sections
    }

    /** Runs main-looper work until the background task has handed over its result. */
    private static <T> T await(AtomicReference<T> got) throws InterruptedException {
        // Up to 300 rounds of 50 ms, about 15 seconds; each round runs the main looper so
        // callbacks posted there can deliver. A result that is still null after that fails the
        // test.
        for (int i = 0; i < 300 && got.get() == null; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        assertNotNull(got.get());
        return got.get();
    }

    private List<MediaItem> load(String category) throws InterruptedException {
        AtomicReference<List<MediaItem>> got = new AtomicReference<>();
        // The callback stores the list; a second call with the same category asks for the
        // following page.
        MusicProvider.retrieveMediaAsync(ctx, category, got::set);
        return await(got);
    }

    private List<MediaItem> loadGenre(String category) throws InterruptedException {
        AtomicReference<List<MediaItem>> got = new AtomicReference<>();
        MusicProvider.retrieveGenreAsync(ctx, category, got::set);
        return await(got);
    }

    @Test
    public void popularFirstAndNextPage() throws Exception {
        List<MediaItem> first = load("popular");
        assertEquals(20, first.size());
        assertEquals("Sol Sessions 01", first.get(0).getDescription().getTitle().toString());
        // Loading the same category again continues with the next page, and the list then holds 30
        // items.
        assertEquals(30, load("popular").size());
    }

    @Test
    public void genreFirstAndNextPage() throws Exception {
        assertEquals(20, loadGenre("genre/house").size());
        // Genres page the same way: 20 items, then 22 after the next page.
        assertEquals(22, loadGenre("genre/house").size());
    }

    @Test
    public void aSecondGenreStartsAtItsFirstPage() throws Exception {
        loadGenre("genre/house");
        // After another genre has been paged, techno starts at its own first page with 3 items.
        // Both genres share the "__GENRE__" key, and every entry stored there must now be techno.
        assertEquals(3, loadGenre("genre/techno").size());
        for (MediaMetadataCompat m : mcpVars.mMusicListByGenre.get("__GENRE__")) {
            assertTrue(m.getString("genre").endsWith("Techno"));
        }
    }

    @Test
    public void userTracksFirstAndNextPage() throws Exception {
        // User track lists page the same way: 20 items, then 21.
        assertEquals(20, load("user/mirasol/tracks").size());
        assertEquals(21, load("user/mirasol/tracks").size());
    }

    @Test
    public void popularFilteredByGenreAndDuration() throws Exception {
        // Filters travel in the path's query, and the items are stored under the whole path as
        // key. duration=10 is checked as 5 to under 15 minutes, with minutes taken by integer
        // division.
        String path = "popular?&category=house&duration=10";
        assertEquals(15, load(path).size());
        for (MediaMetadataCompat m : mcpVars.mMusicListByGenre.get(path)) {
            assertTrue(m.getString("genre").endsWith("House"));
            long minutes = m.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) / 60000;
            assertTrue(minutes >= 5 && minutes < 15);
        }
    }

    @Test
    public void searchGivesTracksPlaylistsAndUsers() throws Exception {
        AtomicReference<Boolean> done = new AtomicReference<>();
        // done receives the callback's Boolean; the results are then read from static fields of
        // SearchJSONSource and MusicSearchProvider.
        MusicSearchProvider.retrieveMediaAsync(ctx, "sol", true, done::set);
        await(done);
        int tracks = 0;
        // Tracks come first: 20 entries are typed "track", and the two further children are a
        // playlist title at index 20 and a user's name at index 21.
        for (MediaMetadataCompat m : SearchJSONSource.tracks) {
            if ("track".equals(m.getString("type"))) tracks++;
        }
        assertEquals(20, tracks);
        assertEquals(22, MusicSearchProvider.getChildren().size());
        assertEquals("Sol Sessions", SearchJSONSource.tracks.get(20).getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals("Mira Sol", SearchJSONSource.tracks.get(21).getString(MediaMetadataCompat.METADATA_KEY_TITLE));
    }

    @Test
    public void signInWithTheRightPassword() throws Exception {
        // The sign-in answer carries the user's permalink, key, secret and token.
        JSONObject user = Sc.getQuateVoToken(ctx, "anna@example.org", "listen4ever");
        assertEquals("anna", user.getString("permalink"));
        assertTrue(user.getString("key").length() > 0 && user.getString("secret").length() > 0);
        Luser.token = user.getString("token");
        Luser.setUser(Luser.token, user, ctx);
        // the history needs the user's key and secret
        assertEquals(6, Sc.getTracksByPath(ctx, "history", 1).length());
    }

    @Test
    public void signInWithAWrongPassword() throws Exception {
        // A wrong password gives an answer with "error" and no token, not an exception.
        JSONObject answer = Sc.getQuateVoToken(ctx, "anna@example.org", "wrong");
        assertTrue(answer.has("error"));
        assertFalse(answer.has("token"));
    }

    @Test
    public void httpCacheAnswersARepeatUntilForceReload() throws Exception {
        // The sign-in answer is stored directly as the current user.
        Luser.user = Sc.getQuateVoToken(ctx, "anna@example.org", "listen4ever");
        String likes = Sc.getUserResUrl("anna", "likes", 1);
        assertEquals(5, Utils.getJsonArray(ctx, likes).length());
        // Toggling a like changes the server's list, but the repeat read below is answered from
        // HttpCache and still has 5 items.
        Utils.getUrl(Sc.getToggleActionUrl("mirasol/lantern", "like"));
        assertEquals(5, Utils.getJsonArray(ctx, likes).length());
        mcpVars.forceReload = true;
        // forceReload skips the cache, so the new like is seen, and the flag is cleared
        // afterwards.
        assertEquals(6, Utils.getJsonArray(ctx, likes).length());
        assertFalse(mcpVars.forceReload);
    }
}
