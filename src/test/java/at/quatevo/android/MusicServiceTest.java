/*
 * Tests MusicService through a MediaBrowserCompat connection and a MediaControllerCompat on its
 * session token, as the screens do, against the test API server. setUp resets that server,
 * installs a media player with 60-second streams, signs the user out and binds the service. The
 * helpers subscribe to a browse id and take its first loaded children, read the controller's
 * queue, state and metadata, or send the service commands as start intents. The tests cover the
 * browse tree, building and editing the queue, playback across track ends and breaks, errors,
 * audio focus and exit.
 */
package at.quatevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;


import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import at.quatevo.android.model.MusicProvider;
import at.quatevo.android.utils.Luser;
import at.quatevo.android.utils.MediaHelper;
import at.quatevo.android.utils.MediaIDHelper;
import at.quatevo.android.utils.mcpVars;

/** MusicService as the screens use it: through MediaBrowserCompat, against the stand-in API. */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {
    private mcpVars app;
    /**
     * Held for the whole test so the bound service stays reachable while the browser and
     * controller talk to it.
     */
    private MusicService service;
    private MediaBrowserCompat browser;
    private MediaControllerCompat controller;

    @Before
    public void setUp() throws Exception {
        // Resets the server's catalogue before each test, so one test's edits are not seen by the
        // next.
        StandIn.api();
        Device.mediaPlayer(60000);
        app = (mcpVars) RuntimeEnvironment.getApplication();
        // Clearing the token and the stored user starts every test signed out; tests that need a
        // user sign in themselves.
        Luser.token = null;
        Luser.setUser(null, null, app);
        mcpVars.pauseOnStart = false;
        service = Device.musicService(app);
        browser = new MediaBrowserCompat(app, new ComponentName(app, MusicService.class),
                new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        // A MediaBrowserCompat only hands out its session token once connected, so the controller
        // is built after this wait.
        Device.idleUntil(browser::isConnected);
        controller = new MediaControllerCompat(app, browser.getSessionToken());
    }


    /**
     * Subscribes, waits for the first onChildrenLoaded and unsubscribes again, so a later call for
     * the same id starts a fresh subscription; an empty list still ends the wait, because only
     * null means not loaded yet.
     */
    private List<MediaBrowserCompat.MediaItem> children(String parentId) throws InterruptedException {
        AtomicReference<List<MediaBrowserCompat.MediaItem>> loaded = new AtomicReference<>();
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> items) {
                loaded.set(items);
            }
        });
        Device.idleUntil(() -> loaded.get() != null);
        browser.unsubscribe(parentId);
        return loaded.get();
    }

    private static List<String> ids(List<MediaBrowserCompat.MediaItem> items) {
        List<String> ids = new ArrayList<>();
        for (MediaBrowserCompat.MediaItem item : items) ids.add(item.getMediaId());
        return ids;
    }

    /**
     * Queue items carry section-prefixed media ids; extractMusicIDFromMediaID reduces each to the
     * bare track id, so the lists compare with ids such as "113".
     */
    private List<String> queueMusicIds() {
        List<String> ids = new ArrayList<>();
        for (MediaSessionCompat.QueueItem item : controller.getQueue()) {
            ids.add(MediaIDHelper.extractMusicIDFromMediaID(item.getDescription().getMediaId()));
        }
        return ids;
    }

    private int state() {
        return controller.getPlaybackState().getState();
    }

    /**
     * The metadata carries the bare track id, e.g. "110", not the browse item's full section id.
     */
    private String playing() {
        return controller.getMetadata().getDescription().getMediaId();
    }

    /** Plays the popular list's track at index and waits until it plays. */
    private List<MediaBrowserCompat.MediaItem> playPopular(int index) throws InterruptedException {
        // Each call subscribes anew, so the list comes from the current state of the popular
        // category.
        List<MediaBrowserCompat.MediaItem> popular = children("popular");
        controller.getTransportControls().playFromMediaId(popular.get(index).getMediaId(), null);
        Device.idleUntil(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        return popular;
    }

    /**
     * Delivers a command as a start intent would: action ACTION_CMD with CMD_NAME, a media id and
     * a position. It then runs the main looper so the service's work is done before the caller
     * asserts. The tests pass 1 to insert after the current track and -1 to append.
     */
    private void command(String name, String id, int pos) {
        service.onStartCommand(new Intent(app, MusicService.class).setAction("at.quatevo.android.ACTION_CMD")
                .putExtra("CMD_NAME", name).putExtra("id", id).putExtra("pos", pos), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rootLoggedOut() throws Exception {
        // Signed out, the root offers only the four public entries, in this order.
        assertEquals(Arrays.asList("live", "popular", "new tracks", "genres"), ids(children("__ROOT__")));
    }

    @Test
    public void rootLoggedInOnTv() throws Exception {
        // TV mode together with a signed-in user widens the root to fifteen entries: the user's
        // own lists first, then the public ones, then logout and the tool entries.
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        Luser.token = "t-anna-2b8a";
        Luser.setUser(Luser.token, new JSONObject().put("permalink", "anna").put("key", "k-anna-7f3e").put("secret", "s-anna-91cd"), app);

        assertEquals(Arrays.asList("live", "feed", "tracks", "likes", "history", "playlists", "followers", "following",
                "popular", "new tracks", "genres", "logout", "refresh", "eq", "new_waveform"), ids(children("__ROOT__")));
        // each root entry is a TV row, filled with what its id gives
        assertEquals(Collections.singletonList("eq"), ids(children("eq")));
        assertEquals(Collections.singletonList("refresh"), ids(children("refresh")));
    }

    @Test
    public void theUsersListsAreEmptyWhenLoggedOut() throws Exception {
        // Each of the user's lists still loads, as an empty list, when nobody is signed in; the
        // list name is the assertion message.
        for (String list : Arrays.asList("likes", "playlists", "following", "followers")) {
            assertEquals(list, 0, children(list).size());
        }
    }

    @Test
    public void categoryItems() throws Exception {
        List<MediaBrowserCompat.MediaItem> popular = children("popular");
        // The category's first page holds twenty items, each playable.
        assertEquals(20, popular.size());
        assertTrue(popular.get(0).isPlayable());
        // the most played first
        assertEquals("__SECTION__/popular|105", popular.get(0).getMediaId());
        assertEquals("Sol Sessions 01", popular.get(0).getDescription().getTitle());
    }

    @Test
    public void playingATrack() throws Exception {
        // Playing index 1 makes the whole category of twenty the queue, with the active item at
        // the tapped index; the item at index 1 is track 110.
        List<MediaBrowserCompat.MediaItem> popular = playPopular(1);

        assertEquals("110", playing());
        assertEquals(popular.get(1).getDescription().getTitle(), controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals(20, controller.getQueue().size());
        assertEquals(popular.get(1).getMediaId(), controller.getQueue().get(1).getDescription().getMediaId());
        assertEquals(1, controller.getPlaybackState().getActiveQueueItemId());
        assertEquals("110", mcpVars.currentMediaId);
    }

    @Test
    public void nextTrackAtTheEndOfOne() throws Exception {
        // One-second streams make the first track end quickly, so the service has to advance to
        // index 1 on its own.
        Device.mediaPlayer(1000);
        playPopular(0);
        // the stand-in's streams are one second long
        Device.idleUntil(() -> controller.getPlaybackState().getActiveQueueItemId() == 1 && state() == PlaybackStateCompat.STATE_PLAYING);
        // Index 1 of popular, reached from index 0, is again track 110, and the app's current
        // index follows the queue.
        assertEquals("110", playing());
        assertEquals(1, mcpVars.currentTrackIndex);
    }

    @Test
    public void aStreamThatBreaksOffPlaysOn() throws Exception {
        // the network drops after 5 of the stream's 60 seconds
        AtomicBoolean brokeOff = new AtomicBoolean();
        // A 60-second media whose completion listener is fired at 5 s; to the player this looks
        // the same as a stream that has ended.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 0);
        info.scheduleEventAtOffset(5000, (mp, shadow) -> {
            brokeOff.set(true);
            shadow.invokeCompletionListener();
        });
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> info);
        AtomicReference<MediaPlayer> player = new AtomicReference<>();
        // Records each player the shadow creates, so the latest one can be asked whether it plays
        // again.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player.set(mp));
        playPopular(0);

        // After the early completion the service plays again, and the metadata still names the
        // first track (105) instead of the next one.
        Device.idleUntil(brokeOff::get);
        Device.idleUntil(() -> player.get().isPlaying());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        assertEquals("105", playing());
    }

    @Test
    public void addToQueueAsNextAndAsLast() throws Exception {
        playPopular(3);
        // A track from another browse id, which the service has to add into the current queue.
        String drumAndBass = children("genre/drum and bass").get(0).getMediaId();
        assertEquals("113", MediaIDHelper.extractMusicIDFromMediaID(drumAndBass));

        // With index 3 playing, position 1 inserts right after it, at queue index 4.
        command("CMD_ADD_TO_QUEUE", drumAndBass, 1);
        assertEquals("113", queueMusicIds().get(4));
        // Position -1 appends: twenty plus two additions gives 22 items, the last at index 21.
        command("CMD_ADD_TO_QUEUE", drumAndBass, -1);
        assertEquals(22, queueMusicIds().size());
        assertEquals("113", queueMusicIds().get(21));
        // the current track plays on
        assertEquals(3, controller.getPlaybackState().getActiveQueueItemId());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
    }

    @Test
    public void shuffleAndReverse() throws Exception {
        // Starts from the last of twenty, so reversing has to move the active index to 0.
        playPopular(19);
        String current = playing();
        List<String> order = queueMusicIds();

        // Reverse flips the whole queue; the active item follows its track to the front, so the
        // wait ends at index 0.
        controller.getTransportControls().sendCustomAction("at.quatevo.android.REVERSE", null);
        Device.idleUntil(() -> controller.getPlaybackState().getActiveQueueItemId() == 0);
        Collections.reverse(order);
        assertEquals(order, queueMusicIds());

        // Shuffle keeps the current track first and active and only permutes the order; sorted,
        // the two lists hold the same ids.
        controller.getTransportControls().sendCustomAction("at.quatevo.android.SHUFFLE", null);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> shuffled = queueMusicIds();
        assertEquals(current, shuffled.get(0));
        assertEquals(0, controller.getPlaybackState().getActiveQueueItemId());
        Collections.sort(shuffled);
        Collections.sort(order);
        assertEquals(order, shuffled);
    }

    @Test
    public void removingThePlayingLastItemStops() throws Exception {
        // Removing the active item at position 19, the last of twenty, leaves nineteen items and
        // nothing after it to play, so playback stops.
        playPopular(19);
        Bundle pos = new Bundle();
        pos.putInt("pos", 19);
        controller.getTransportControls().sendCustomAction(MusicService.CUSTOM_ACTION_REMOVE_QUEUE_ITEM, pos);
        Device.idleUntil(() -> state() == PlaybackStateCompat.STATE_STOPPED);
        assertEquals(19, controller.getQueue().size());
    }

    /** Plays a track without a stream; every track of the stand-in has one, so this one is made here. */
    private void playATrackWithoutAStream() throws Exception {
        // Track 999 has title, user and duration but no stream; as the only item of the live
        // section its media id becomes __SECTION__/live|999.
        JSONObject noStream = new JSONObject().put("id", 999).put("title", "Silent").put("permalink", "silent")
                .put("duration", 60).put("user", new JSONObject().put("id", 1).put("permalink", "mirasol").put("username", "Mira Sol"));
        ArrayList<MediaMetadataCompat> live = new ArrayList<>();
        live.add(MediaHelper.buildFromJSON(noStream, "live", 0, 1));
        // makeSectionList registers the built metadata under the live section, so playFromMediaId
        // can look it up there.
        MusicProvider.makeSectionList("live", live);

        controller.getTransportControls().playFromMediaId("__SECTION__/live|999", null);
        Device.idleUntil(() -> state() == PlaybackStateCompat.STATE_ERROR);
    }

    @Test
    public void aTrackWithoutAStreamReportsAnError() throws Exception {
        playATrackWithoutAStream();
        // In the error state the metadata still names the failed track.
        assertEquals("Error loading media", controller.getPlaybackState().getErrorMessage());
        assertEquals("999", playing());
    }

    @Test
    public void aDuckingFocusLossWithoutAPlayerIsTaken() throws Exception {
        // the play asked for the focus, but made no player
        playATrackWithoutAStream();
        // another app's short sound lets this one duck, then gives the focus back
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        // Focus goes to ducking and then back to gain while the service has no player object; the
        // play that follows must still start.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);

        // Playing afterwards shows that the focus changes left the service able to play.
        playPopular(0);
        assertEquals("105", playing());
    }

    @Test
    public void exitStopsAndEndsTheService() throws Exception {
        playPopular(0);

        // After CMD_EXIT the state reads stopped at once and the service has stopped itself, which
        // the shadow records.
        command("CMD_EXIT", null, 0);
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
