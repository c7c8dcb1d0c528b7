/*
 * Robolectric tests of FullScreenPlayerActivity, reached as a user reaches it: MusicPlayerActivity
 * is built for a list id, a loaded row is tapped, and the recorded start intent is built into the
 * player, which is awaited until its media controller reports STATE_PLAYING. setUp binds a
 * MusicService through Device.musicService so the screens' MediaBrowserCompat reaches it; Device's
 * shadows carry controller commands to the session and the session's state, metadata and queue
 * back to controllers, so the tests read playback through controller(). The menu, the queue
 * drawer, the waveform view and the share, download and edit intents are checked against the
 * player's currentMmc and the account held in Luser.
 */
package at.quatevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import at.quatevo.android.itrv.ItemTouchHelperAdapter;
import at.quatevo.android.model.MusicProvider;
import at.quatevo.android.ui.FullScreenPlayerActivity;
import at.quatevo.android.ui.MediaRecyclerAdapter;
import at.quatevo.android.ui.MusicPlayerActivity;
import at.quatevo.android.utils.Luser;
import at.quatevo.android.utils.Sc;
import at.quatevo.android.utils.mcpVars;
import at.quatevo.android.views.CoveredParallaxImageView;

/** The full-screen player, opened from a track tapped on the main screen's "popular" list. */
@RunWith(RobolectricTestRunner.class)
public class FullScreenPlayerTest {
    private Application app;
    /**
     * Set by play from the adapter item just before the tap, for comparison with what the player
     * then shows.
     */
    private String tappedTitle;
    private MusicService service; // the binder holds the service weakly

    @Before
    public void setUp() {
        StandIn.api();
        // Minute-long tracks, so none ends and moves the queue on while a test looks at the screen.
        Device.mediaPlayer(60000);
        app = RuntimeEnvironment.getApplication();
        // Signed out by default: token and user are both cleared, so tests that need an account
        // sign in themselves.
        Luser.token = null;
        Luser.setUser(null, null, app);
        new MusicProvider(); // empties the cached sections
        Robolectric.setupContentProvider(PicassoProvider.class); // what the merged manifest's provider does
        // The screens' MediaBrowserCompat binds to this service.
        service = Device.musicService(app);
    }


    private static String title(FullScreenPlayerActivity player) {
        return ((TextView) player.findViewById(R.id.tvTrackTitle)).getText().toString();
    }

    private static MediaControllerCompat controller(FullScreenPlayerActivity player) {
        // Null until the activity has connected and set its controller; play waits for that before
        // any test reads it.
        return MediaControllerCompat.getMediaController(player);
    }

    /**
     * Taps a row of the popular list.
     */
    private FullScreenPlayerActivity play(int index) throws Exception {
        return play("popular", index);
    }

    /**
     * Same tap, with nothing run between load and tap.
     */
    private FullScreenPlayerActivity play(String id, int index) throws Exception {
        return play(id, index, () -> { });
    }

    /** Taps a track of the main screen's list of that id (once loaded, beforeTap runs) and opens the screen the tap starts. */
    private FullScreenPlayerActivity play(String id, int index, Runnable beforeTap) throws Exception {
        // The list's id is passed as both the id and the title extra.
        MusicPlayerActivity main = Robolectric.buildActivity(MusicPlayerActivity.class,
                new Intent().putExtra("id", id).putExtra("title", id)).setup().get();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.rvData);
        // findViewHolderForAdapterPosition is null until that row is bound, so this waits for the
        // list to load at least up to index.
        Device.idleUntil(() -> list.findViewHolderForAdapterPosition(index) != null);
        // Runs after the data has loaded but before the tap, so a test can alter the loaded
        // tracks, as theWaveformScrollsWhenItsReactionsFail does.
        beforeTap.run();
        tappedTitle = ((MediaRecyclerAdapter) list.getAdapter()).getItem(index).getDescription().getTitle().toString();
        list.findViewHolderForAdapterPosition(index).itemView.performClick();

        // The tap's start is recorded, not run; the recorded intent must name the player.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(FullScreenPlayerActivity.class.getName(), started.getComponent().getClassName());
        FullScreenPlayerActivity player = Robolectric.buildActivity(FullScreenPlayerActivity.class, started).setup().get();
        // Returns only once the tapped track is playing, so each test starts from a playing queue.
        Device.idleUntil(() -> controller(player) != null && controller(player).getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING);
        return player;
    }

    private static boolean menuShows(FullScreenPlayerActivity player, int id) {
        // invalidateOptionsMenu only schedules the rebuild; idling the main looper runs it, so
        // visibility reflects the current user and track.
        player.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) player.findViewById(R.id.toolbar)).getMenu().findItem(id).isVisible();
    }

    /** Opens the current-playlist drawer from the menu and gives its list. */
    private static RecyclerView openDrawer(FullScreenPlayerActivity player) throws Exception {
        shadowOf(player).clickMenuItem(R.id.action_current_playlist);
        RecyclerView drawer = (RecyclerView) player.findViewById(R.id.rvCurrentPlaylist);
        // Waits until the third row is bound so callers can use positions 0 to 2; a queue shorter
        // than three entries times out here.
        Device.idleUntil(() -> drawer.findViewHolderForAdapterPosition(2) != null);
        return drawer;
    }

    @Test
    public void tappingATrackOpensThePlayerShowingIt() throws Exception {
        FullScreenPlayerActivity player = play(0);
        // Both the title on screen and the metadata the activity holds must match the tapped row.
        assertEquals(tappedTitle, title(player));
        assertEquals(tappedTitle, player.currentMmc.getDescription().getTitle().toString());
    }

    @Test
    public void pauseAndNextActOnTheService() throws Exception {
        FullScreenPlayerActivity player = play(0);
        // The button toggles, and play left the track playing, so this click pauses.
        player.findViewById(R.id.ivPlayPause).performClick();
        Device.idleUntil(() -> controller(player).getPlaybackState().getState() == PlaybackStateCompat.STATE_PAUSED);

        // Read before skipping: the second queue entry is the track Next should move to.
        String second = controller(player).getQueue().get(1).getDescription().getTitle().toString();
        player.findViewById(R.id.ivNext).performClick();
        Device.idleUntil(() -> title(player).equals(second));
    }

    @Test
    public void drawerListsTheQueueAndATapPlaysAnItem() throws Exception {
        FullScreenPlayerActivity player = play(0);
        RecyclerView drawer = openDrawer(player);
        List<MediaSessionCompat.QueueItem> queue = controller(player).getQueue();
        // The drawer shows one row per queue entry.
        assertEquals(queue.size(), drawer.getAdapter().getItemCount());

        String third = queue.get(2).getDescription().getTitle().toString();
        drawer.findViewHolderForAdapterPosition(2).itemView.performClick();
        Device.idleUntil(() -> title(player).equals(third));
    }

    @Test
    public void aMoveAndASwipeChangeTheQueue() throws Exception {
        FullScreenPlayerActivity player = play(0);
        ItemTouchHelperAdapter drawer = (ItemTouchHelperAdapter) openDrawer(player).getAdapter();
        List<MediaSessionCompat.QueueItem> before = controller(player).getQueue();
        String first = before.get(0).getDescription().getMediaId();
        String second = before.get(1).getDescription().getMediaId();

        // Calls the adapter's drag callback directly, as an ItemTouchHelper drag would; the wait
        // checks that the swap reached the session's queue.
        drawer.onItemMove(0, 1);
        Device.idleUntil(() -> controller(player).getQueue().get(1).getDescription().getMediaId().equals(first));
        assertEquals(second, controller(player).getQueue().get(0).getDescription().getMediaId());

        // After the swap position 0 holds the second entry, so removing it brings the first back
        // to index 0 and shrinks the queue by one, e.g. 10 entries to 9.
        drawer.onItemDismiss(0);
        Device.idleUntil(() -> controller(player).getQueue().size() == before.size() - 1);
        assertEquals(first, controller(player).getQueue().get(0).getDescription().getMediaId());
    }

    @Test
    public void swipingThePlayingItemPlaysTheOneInItsPlace() throws Exception {
        // Plays the second entry, so the swipe below removes the one playing.
        FullScreenPlayerActivity player = play(1);
        RecyclerView drawer = openDrawer(player);
        String third = controller(player).getQueue().get(2).getDescription().getTitle().toString();

        ((ItemTouchHelperAdapter) drawer.getAdapter()).onItemDismiss(1);
        // Removing the playing entry shifts the old third entry into position 1, and that one
        // starts playing.
        Device.idleUntil(() -> title(player).equals(third));
        // The active item id is expected to be 1, the same position the played entry now holds.
        assertEquals(1, controller(player).getPlaybackState().getActiveQueueItemId());
        // the open drawer marks it as the active item
        Device.idleUntil(() -> drawer.findViewHolderForAdapterPosition(1).itemView.getBackground() instanceof ColorDrawable);
        // The active row is marked with a light gray ColorDrawable background.
        assertEquals(Color.LTGRAY, ((ColorDrawable) drawer.findViewHolderForAdapterPosition(1).itemView.getBackground()).getColor());
    }

    /** Draws the waveform view and counts the bitmaps it draws. */
    private static int waveformsDrawn(View waveform) {
        // A one-element array so the anonymous Canvas can change the count.
        int[] drawn = {0};
        // The Canvas draws nothing and counts only drawBitmap(Bitmap, float, float, Paint) calls;
        // createBitmap throws for a zero width or height, so the view must already be laid out.
        waveform.draw(new Canvas(Bitmap.createBitmap(waveform.getWidth(), waveform.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                drawn[0]++;
            }
        });
        return drawn[0];
    }

    @Test
    public void theWaveformStaysDrawnOnceItsScrollEnds() throws Exception {
        CoveredParallaxImageView waveform = play(0).findViewById(R.id.ivWaveform);
        // The waveform's drawable arrives after playback starts, so it is awaited before drawing.
        Device.idleUntil(() -> waveform.getDrawable() != null);
        int drawn = waveformsDrawn(waveform); // the frame that ends the scroll
        assertTrue(drawn > 0);
        assertEquals(drawn, waveformsDrawn(waveform)); // a later redraw, as after a layout
    }

    @Test
    public void theWaveformScrollsWhenItsReactionsFail() throws Exception {
        // the tracks' JSON names no reactions, so their request fails
        CoveredParallaxImageView waveform = play("popular", 0, () -> {
            // Strips the reactions key from each loaded track's JSON in mcpVars.allJsonArray
            // before the tap.
            for (int i = 0; i < mcpVars.allJsonArray.size(); i++) mcpVars.allJsonArray.valueAt(i).remove("reactions");
        }).findViewById(R.id.ivWaveform);
        // Passes once the result bitmap exists, something is drawn and left has moved past 0, so
        // the scroll ran even though the reactions request failed.
        Device.idleUntil(() -> waveform.resultBitmap != null && waveformsDrawn(waveform) > 0 && waveform.left > 0);
    }

    @Test
    public void shareAndDownloadStartTheirIntents() throws Exception {
        FullScreenPlayerActivity player = play(1); // the second popular track is downloadable
        shadowOf(player).clickMenuItem(R.id.action_share);
        // Share goes through a chooser: the recorded intent wraps the ACTION_SEND intent in
        // EXTRA_INTENT.
        Intent send = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text joins Sc.htHost, the track's permalink and its tpermalink with slashes.
        assertEquals(Sc.htHost + "/" + player.currentMmc.getString("permalink") + "/"
                + player.currentMmc.getString("tpermalink"), send.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(menuShows(player, R.id.action_download));
        shadowOf(player).clickMenuItem(R.id.action_download);
        // getRequest(0) is the first request enqueued on the shadow DownloadManager.
        DownloadManager.Request request = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0);
        assertEquals(player.currentMmc.getString("download_url"), shadowOf(request).getUri().toString());

        player.findViewById(R.id.ivPrev).performClick(); // the first is not
        // The wait is on currentMmc's downloadable flag turning 0, after which the download item
        // must be hidden.
        Device.idleUntil(() -> player.currentMmc.getLong("downloadable") == 0);
        assertFalse(menuShows(player, R.id.action_download));
    }

    @Test
    public void editShowsForTheOwnerAlone() throws Exception {
        FullScreenPlayerActivity player = play(0);
        // Signed out, edit is hidden.
        assertFalse(menuShows(player, R.id.action_edit_track));

        Luser.token = "t";
        // A token with another account's permalink still hides edit: being signed in is not
        // enough.
        Luser.user = new JSONObject().put("permalink", "somebody-else");
        assertFalse(menuShows(player, R.id.action_edit_track));

        // Edit shows only when the user's permalink equals the track's.
        Luser.user = new JSONObject().put("permalink", player.currentMmc.getString("permalink"));
        assertTrue(menuShows(player, R.id.action_edit_track));
        shadowOf(player).clickMenuItem(R.id.action_edit_track);
        // The browser is opened on the activity's own edit address.
        assertEquals(player.getEditUrl(), shadowOf(player).getNextStartedActivity().getDataString());
        // Opening edit also sets shouldReloadTrackDetails.
        assertTrue(player.shouldReloadTrackDetails);
    }

    @Test
    public void anOwnTrackPlayedShowsEdit() throws Exception {
        // A real sign-in, unlike editShowsForTheOwnerAlone, which only sets Luser by hand.
        JSONObject anna = Sc.getQuateVoToken(app, "anna@example.org", "listen4ever");
        Luser.token = anna.getString("token");
        Luser.setUser(Luser.token, anna, app);
        // Plays the second row of the signed-in account's tracks list.
        FullScreenPlayerActivity player = play("tracks", 1);
        assertEquals("Kitchen Radio", tappedTitle);
        // The tracks list holds exactly two entries, read through mcpVars.mMusicListByGenre.
        assertEquals(2, mcpVars.mMusicListByGenre.get("tracks").size());

        assertTrue(menuShows(player, R.id.action_edit_track));
        shadowOf(player).clickMenuItem(R.id.action_edit_track);
        // Only the prefix is compared, since the edit address goes on past it.
        assertTrue(shadowOf(player).getNextStartedActivity().getDataString().startsWith("https://quatevo.at/anna/kitchen-radio/edit/"));
    }
}
