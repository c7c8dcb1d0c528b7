/*
 * Serves the catalogue to media browsers and plays a queue of tracks for media controllers. Browse
 * requests go to onLoadChildren, which answers from MusicProvider's cache or detaches the result
 * and sends it when a loader calls back. Play requests build the queue from the section a media id
 * names, then handlePlayRequest activates the session, starts the service and hands the current
 * item to the Playback. The Playback reports state, errors and completion back through the
 * Playback.Callback methods, and each of them republishes the session's playback state. The queue
 * and its current index are shared by all handlers: each change passes through updateQueue, and
 * the index is checked with isIndexPlayable before it is read.
 */
package at.quatevo.android;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.media.MediaBrowserServiceCompat;

import at.quatevo.android.model.MusicProvider;
import at.quatevo.android.playback.LocalPlayback;
import at.quatevo.android.playback.Playback;
import at.quatevo.android.utils.MaterialIcons;
import at.quatevo.android.utils.MediaHelper;
import at.quatevo.android.utils.MediaIDHelper;
import at.quatevo.android.utils.ScConst;
import at.quatevo.android.utils.TvHelper;
import at.quatevo.android.utils.Utils;
import at.quatevo.android.utils.mcpVars;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the catalogue through MusicProvider and plays a queue of tracks with LocalPlayback. The
 * screens connect through MediaBrowserCompat and send commands through the session; "add to
 * queue" and "exit" come as start commands (ACTION_CMD with CMD_NAME).
 */
public class MusicService extends MediaBrowserServiceCompat implements Playback.Callback {

    /**
     * onStartCommand acts only on this action, and reads the command string from the CMD_NAME
     * extra.
     */
    public static final String ACTION_CMD = "at.quatevo.android.ACTION_CMD";
    public static final String CMD_NAME = "CMD_NAME";
    public static final String CMD_ADD_TO_QUEUE = "CMD_ADD_TO_QUEUE";
    public static final String CMD_EXIT = "CMD_EXIT";
    /**
     * onCustomAction handles these; the move action reads int extras "from" and "to", and the
     * remove action reads "pos".
     */
    public static final String CUSTOM_ACTION_SHUFFLE = "at.quatevo.android.SHUFFLE";
    public static final String CUSTOM_ACTION_REVERSE = "at.quatevo.android.REVERSE";
    public static final String CUSTOM_ACTION_MOVE_QUEUE_ITEM = "at.quatevo.android.MOVE_QUEUE_ITEM";
    public static final String CUSTOM_ACTION_REMOVE_QUEUE_ITEM = "at.quatevo.android.REMOVE_QUEUE_ITEM";

    /**
     * Every playback state advertises this same set, whatever the state or queue position. A skip
     * past either end of the queue returns false in skip and does nothing.
     */
    private static final long ACTIONS = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
            | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_SEEK_TO
            | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PREPARE_FROM_MEDIA_ID
            | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
            | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM;

    private MusicProvider mMusicProvider;
    private MediaSessionCompat mSession;
    private Playback mPlayback;
    /**
     * Both loadQueue and updateQueue replace this list with a new one, so a reference held across
     * those calls goes stale. After each updateQueue, an item's queue id equals its position.
     */
    private List<MediaSessionCompat.QueueItem> mPlayingQueue = new ArrayList<>();
    /**
     * -1 means there is no current track, which is also what indexOf returns for a track that is
     * not found. Read the index only when isIndexPlayable is true.
     */
    private int mCurrentIndexOnQueue = -1;
    /**
     * True once startService has run since the last stop, so startService is not called on every
     * play.
     */
    private boolean mServiceStarted;
    /**
     * onError sets this. handlePlayRequest clears it before play and checks it afterwards, to tell
     * whether play reported an error while it ran.
     */
    private String mPlaybackError;

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.l("MusicService onCreate");

        mMusicProvider = new MusicProvider();

        mSession = new MediaSessionCompat(this, "MusicService");
        // The library passes this token to connecting browsers, and BaseActivity builds its
        // MediaControllerCompat from it.
        setSessionToken(mSession.getSessionToken());
        mSession.setCallback(new MediaSessionCallback());
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // setVolumeTo/adjustVolume of the controllers change the music stream
        mSession.setPlaybackToLocal(AudioManager.STREAM_MUSIC);

        mPlayback = new LocalPlayback(this, mMusicProvider);
        mPlayback.setState(PlaybackStateCompat.STATE_NONE);
        mPlayback.setCallback(this);

        // Publishes STATE_NONE, with no active queue item, so that controllers see a state before
        // anything plays.
        updatePlaybackState(null);
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        // Under START_STICKY the system can restart the service with a null intent, and that case
        // does nothing here.
        if (startIntent != null && ACTION_CMD.equals(startIntent.getAction())) {
            String command = startIntent.getStringExtra(CMD_NAME);
            Utils.l("onStartCommand: ", command);
            if (CMD_ADD_TO_QUEUE.equals(command)) {
                // A missing "pos" extra gives -1, so the track is appended at the end.
                addToQueue(startIntent.getStringExtra("id"), startIntent.getIntExtra("pos", -1));
            } else if (CMD_EXIT.equals(command)) {
                handleStopRequest();
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Utils.l("MusicService onDestroy");
        // handleStopRequest saves the position and uses the session, so it must run before the
        // session is released.
        handleStopRequest();
        mSession.release();
        super.onDestroy();
    }

    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, Bundle rootHints) {
        // Every client gets the same root id, which onLoadChildren answers at once, even when the
        // list is empty.
        return new BrowserRoot("__ROOT__", null);
    }

    /**
     * Cached sections come from MusicProvider.getChildren (mcpVars.forceReload drops the cached
     * one first). What it has nothing for is loaded by the matching loader, and the result is sent
     * when it arrives.
     */
    @Override
    public void onLoadChildren(@NonNull final String parentMediaId, @NonNull final Result<List<MediaBrowserCompat.MediaItem>> result) {
        Utils.l("onLoadChildren: parentMediaId=", parentMediaId);

        // These two TV entries each have one child, a browsable item with the same id that carries
        // its icon.
        if (ScConst.eq.equals(parentMediaId) || ScConst.new_waveform.equals(parentMediaId)) {
            result.sendResult(Collections.singletonList(createTvItem(parentMediaId,
                    ScConst.eq.equals(parentMediaId) ? MaterialIcons.EQUALIZER : MaterialIcons.GRAPHIC_EQ)));
            return;
        }

        // Dropping the cached entry makes getChildren come back empty, so a non-root id falls
        // through to its loader and is fetched again.
        if (mcpVars.forceReload) {
            mcpVars.mMusicListByGenre.remove(parentMediaId);
        }

        List<MediaBrowserCompat.MediaItem> children = mMusicProvider.getChildren(parentMediaId, getResources(), false, this);

        // The root is always answered synchronously. On TV, three entries of the service's own are
        // appended after the catalogue's.
        if ("__ROOT__".equals(parentMediaId)) {
            if (TvHelper.isTvUiMode(this)) {
                children.add(createTvItem(ScConst.refresh, MaterialIcons.REFRESH));
                children.add(createTvItem(ScConst.eq, MaterialIcons.EQUALIZER));
                children.add(createTvItem(ScConst.new_waveform, MaterialIcons.GRAPHIC_EQ));
            }
            result.sendResult(children);
            return;
        }

        // An empty list means nothing is cached for this id, so it must be loaded.
        if (!children.isEmpty()) {
            result.sendResult(children);
            return;
        }

        MusicProvider.CallbackRemote callback = new MusicProvider.CallbackRemote() {
            @Override
            public void onMusicReady(List<MediaBrowserCompat.MediaItem> mediaItems) {
                result.sendResult(mediaItems);
            }
        };

        // The library requires either sendResult or detach before onLoadChildren returns.
        // Detaching allows the callback to send the result later.
        result.detach();

        // The order of these checks decides the loader. For example, "user/tv/playlists/x" also
        // passes isSet, but it reaches retrieveUserData because that test comes first.
        if ("genres".equals(parentMediaId)) {
            MusicProvider.retrieveGenresAsync(this, callback);
        } else if (parentMediaId.startsWith("genre/")) {
            // all genres page through one shared list: a newly opened genre starts at its first page
            mcpVars.mMusicListByGenre.remove("__GENRE__");
            MusicProvider.retrieveGenreAsync(this, parentMediaId, callback);
        } else if (parentMediaId.startsWith("user/tv/")) {
            MusicProvider.retrieveUserData(this, parentMediaId, callback);
        } else if (isSet(parentMediaId)) {
            MusicProvider.retrievePlaylistAsync(parentMediaId, callback);
        } else {
            // categories, their filtered forms ("popular?&category=.."), user lists and the
            // search path "tracks/<query>"
            MusicProvider.retrieveMediaAsync(this, parentMediaId, callback);
        }
    }

    /**
     * A set's id ends in its permalink: "playlists/<set>", "feed/<set>", "playlists feed/<set>",
     * "search/playlists/<set>", "user/<user>/playlists/<set>" or a path with "/set/".
     */
    private static boolean isSet(String mediaId) {
        // "playlists/x" has no slash before "playlists", so contains("/playlists/") misses it; the
        // startsWith checks cover ids that begin with the keyword.
        return mediaId.contains("/set/") || mediaId.contains("/playlists/")
                || mediaId.startsWith("playlists/") || mediaId.startsWith("feed/")
                || mediaId.startsWith("playlists feed/");
    }

    /**
     * The TV root's own entries; TvBrowseFragment acts on their ids.
     */
    private MediaBrowserCompat.MediaItem createTvItem(String id, String icon) {
        // The title is made from the id: for example, "new_waveform" becomes "new waveform" and is
        // then passed through Utils.capitalize.
        return MediaHelper.createBrowsableMediaItem(this, id, Utils.capitalize(id.replace("_", " ")), icon);
    }

    // ---- the queue

    /**
     * The playable tracks of the section the id names ("__SECTION__/popular|42" -> "popular",
     * "__GENRE__/house|42" -> "__GENRE__", "playlist/x|42" -> "playlist", "__BY_SEARCH__/..." ->
     * the search results), each with the id's path. An id without a path is looked up in the
     * queue saved at the last run. A track missing there is queued alone.
     */
    private List<MediaSessionCompat.QueueItem> buildQueue(String mediaId) {
        String[] hierarchy = MediaIDHelper.getHierarchy(mediaId);
        String section = MediaIDHelper.extractBrowseCategoryValueFromMediaID(mediaId);
        List<MediaMetadataCompat> tracks;

        // Each item restored from the saved queue gets the path "__SECTION__/currentTracks", so
        // the ids it builds name that section.
        if (MediaIDHelper.isBrowseable(mediaId)) {
            tracks = mcpVars.loadCurrentQueue(this);
            hierarchy = new String[]{"__SECTION__", "currentTracks"};
        } else if ("__BY_SEARCH__".equals(hierarchy[0])) {
            tracks = mcpVars.searchResults;
        } else if (section != null && mcpVars.mMusicListByGenre.containsKey(section)) {
            tracks = mcpVars.mMusicListByGenre.get(section);
        } else {
            tracks = mcpVars.mMusicListByGenre.get(hierarchy[0]);
        }

        List<MediaSessionCompat.QueueItem> queue = new ArrayList<>();
        if (tracks != null) {
            for (MediaMetadataCompat track : tracks) {
                // Tracks that cannot be played are left out, so a queue position can differ from
                // the track's position in the section list.
                if (MediaHelper.isPlayable(track)) {
                    queue.add(createQueueItem(track, MediaIDHelper.createMediaID(track.getDescription().getMediaId(), hierarchy)));
                }
            }
        }

        // Without the requested track in the queue, only that track is queued. If the provider
        // does not know it either, the queue stays empty, loadQueue sets the index to -1, and
        // onPlayFromMediaId reports an error.
        if (indexOf(queue, MediaIDHelper.extractMusicIDFromMediaID(mediaId)) < 0) {
            queue.clear();
            MediaMetadataCompat track = mMusicProvider.getMusic(MediaIDHelper.extractMusicIDFromMediaID(mediaId));
            if (track != null) {
                queue.add(createQueueItem(track, mediaId));
            }
        }
        return queue;
    }

    private static MediaSessionCompat.QueueItem createQueueItem(MediaMetadataCompat track, String mediaId) {
        // The queue item carries the path id in a rebuilt metadata object, and its queue id is 0
        // until updateQueue numbers every item by position.
        MediaMetadataCompat copy = new MediaMetadataCompat.Builder(track)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId)
                .build();
        return new MediaSessionCompat.QueueItem(copy.getDescription(), 0);
    }

    /**
     * Compares music ids only, ignoring the path, and returns the first match, or -1 if there is
     * none.
     */
    private static int indexOf(List<MediaSessionCompat.QueueItem> queue, String musicId) {
        for (int i = 0; i < queue.size(); i++) {
            if (MediaIDHelper.extractMusicIDFromMediaID(queue.get(i).getDescription().getMediaId()).equals(musicId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Numbers the queue items by position, hands the queue to the session and saves it.
     */
    private void updateQueue() {
        // Queue ids are fixed when an item is built, so new items are made. Afterwards, id i sits
        // at index i, which onSkipToQueueItem and setActiveQueueItemId rely on.
        List<MediaSessionCompat.QueueItem> queue = new ArrayList<>();
        for (int i = 0; i < mPlayingQueue.size(); i++) {
            queue.add(new MediaSessionCompat.QueueItem(mPlayingQueue.get(i).getDescription(), i));
        }
        mPlayingQueue = queue;
        mSession.setQueue(mPlayingQueue);
        // The saved state includes mCurrentIndexOnQueue, so callers must set the index before
        // calling updateQueue.
        mcpVars.saveCurrentQueue(this, mPlayingQueue, mPlayback.getCurrentStreamPosition(), mCurrentIndexOnQueue);
    }

    private boolean isIndexPlayable() {
        // False both for -1 and for an empty queue.
        return mCurrentIndexOnQueue >= 0 && mCurrentIndexOnQueue < mPlayingQueue.size();
    }

    /**
     * pos 0 plays the track now, 1 plays it next, -1 puts it at the end of the queue.
     */
    private void addToQueue(String mediaId, int pos) {
        MediaMetadataCompat track = mMusicProvider.getMusic(MediaIDHelper.extractMusicIDFromMediaID(mediaId));
        if (track == null) {
            Utils.l("addToQueue: unknown track ", mediaId);
            return;
        }
        MediaSessionCompat.QueueItem item = createQueueItem(track, mediaId);

        // With no current track, the item is appended whatever pos says. Example: queue [A,B,C] at
        // index 0, with pos 1, becomes [A,X,B,C].
        if (pos == -1 || !isIndexPlayable()) {
            mPlayingQueue.add(item);
        } else {
            mPlayingQueue.add(mCurrentIndexOnQueue + 1, item);
        }

        // The new item becomes current and plays. Otherwise the index stays valid, because the
        // insert lands after it.
        if (pos == 0 || !isIndexPlayable()) {
            mCurrentIndexOnQueue = mPlayingQueue.indexOf(item);
            updateQueue();
            handlePlayRequest();
        } else {
            updateQueue();
            // Republishes the state so the active item id matches the renumbered queue.
            updatePlaybackState(null);
        }
    }

    /**
     * Moves amount places in the queue and plays that track; false when there is none.
     */
    private boolean skip(int amount) {
        // Example: in a queue of three at index 2, skip(1) gives 3 >= 3 and returns false, so
        // onCompletion stops. skip(0) replays whatever track now sits at the current index.
        if (!isIndexPlayable() || mCurrentIndexOnQueue + amount < 0 || mCurrentIndexOnQueue + amount >= mPlayingQueue.size()) {
            return false;
        }
        mCurrentIndexOnQueue += amount;
        // a restored position belongs to the restored track only
        mcpVars.pauseOnStart = false;
        handlePlayRequest();
        return true;
    }

    // ---- playing

    private void handlePlayRequest() {
        if (!isIndexPlayable()) {
            return;
        }
        if (!mSession.isActive()) {
            mSession.setActive(true);
        }
        if (!mServiceStarted) {
            // keeps the service running while it plays, also when no screen is bound
            startService(new Intent(getApplicationContext(), MusicService.class));
            mServiceStarted = true;
        }

        MediaSessionCompat.QueueItem item = mPlayingQueue.get(mCurrentIndexOnQueue);
        String musicId = MediaIDHelper.extractMusicIDFromMediaID(item.getDescription().getMediaId());
        // Other parts of the app read the current track and index through these shared fields.
        mcpVars.currentMediaId = musicId;
        mcpVars.currentTrackIndex = mCurrentIndexOnQueue;
        // The session gets the provider's metadata under the bare music id, not the copy with the
        // path.
        mSession.setMetadata(mMusicProvider.getMusic(musicId));

        // Cleared so that an onError raised while play runs can be seen below, and is not
        // overwritten by a normal state.
        mPlaybackError = null;
        mPlayback.play(item);
        if (mPlayback.getState() == PlaybackStateCompat.STATE_STOPPED) {
            // LocalPlayback stays STOPPED, and tells nothing, when the track has no stream to play
            onError(getString(R.string.error_loading_media));
        } else if (mPlaybackError == null) {
            // the new track is the active queue item from now on
            updatePlaybackState(null);
        }
    }

    private void handlePauseRequest() {
        mPlayback.pause();
        // The save comes after pause, so the stored position is the paused one.
        mcpVars.saveState(this, mPlayback.getCurrentStreamPosition(), mCurrentIndexOnQueue);
    }

    private void handleStopRequest() {
        // In any other state, the position saved earlier is left as it was.
        if (mPlayback.getState() == PlaybackStateCompat.STATE_PLAYING || mPlayback.getState() == PlaybackStateCompat.STATE_PAUSED) {
            mcpVars.saveState(this, mPlayback.getCurrentStreamPosition(), mCurrentIndexOnQueue);
        }
        mPlayback.stop(true);
        mSession.setActive(false);
        // the service ends once no screen is bound
        mServiceStarted = false;
        stopSelf();
    }

    private void updatePlaybackState(String error) {
        // The position and state come from the player. An error only overrides the state, and the
        // position is kept.
        long position = mPlayback.getCurrentStreamPosition();
        int state = mPlayback.getState();

        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder().setActions(ACTIONS);
        if (error != null) {
            stateBuilder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR, error);
            state = PlaybackStateCompat.STATE_ERROR;
        }
        // A speed of 1.0 with the elapsed-realtime timestamp lets controllers extrapolate the
        // position while playing.
        stateBuilder.setState(state, position, 1.0f, SystemClock.elapsedRealtime());
        if (isIndexPlayable()) {
            // This relies on updateQueue having set each queue id to the item's index.
            stateBuilder.setActiveQueueItemId(mPlayingQueue.get(mCurrentIndexOnQueue).getQueueId());
        }
        mSession.setPlaybackState(stateBuilder.build());
    }

    @Override
    public void onPlaybackStatusChanged(int state) {
        updatePlaybackState(null);
    }

    @Override
    public void onError(String error) {
        Utils.l("playback error: ", error);
        mPlaybackError = error;
        updatePlaybackState(error);
    }

    @Override
    public void onCompletion() {
        // At the last track, skip fails and playback stops.
        if (!skip(1)) {
            handleStopRequest();
        }
    }

    /** The queue of the section that the id names, positioned on its item. */
    private void loadQueue(String mediaId) {
        mPlayingQueue = buildQueue(mediaId);
        // The index is -1 only when buildQueue returned no item for the track.
        mCurrentIndexOnQueue = indexOf(mPlayingQueue, MediaIDHelper.extractMusicIDFromMediaID(mediaId));
        updateQueue();
    }

    private final class MediaSessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPlay() {
            handlePlayRequest();
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            Utils.l("playFromMediaId mediaId:", mediaId);
            loadQueue(mediaId);
            // An empty queue, or a track that is not found, becomes an error state instead of a
            // play.
            if (isIndexPlayable()) {
                handlePlayRequest();
            } else {
                onError(getString(R.string.error_loading_media));
            }
        }

        /**
         * Readies the track paused, without starting the player. With mcpVars.pauseOnStart (a
         * restored queue) it resumes at the saved mcpVars.currentPosition.
         */
        @Override
        public void onPrepareFromMediaId(String mediaId, Bundle extras) {
            Utils.l("prepareFromMediaId mediaId:", mediaId);
            loadQueue(mediaId);
            // Unlike onPlayFromMediaId, an id that loads nothing is ignored here, with no error.
            if (!isIndexPlayable()) {
                return;
            }
            MediaSessionCompat.QueueItem item = mPlayingQueue.get(mCurrentIndexOnQueue);
            String musicId = MediaIDHelper.extractMusicIDFromMediaID(item.getDescription().getMediaId());
            mcpVars.currentMediaId = musicId;
            mcpVars.currentTrackIndex = mCurrentIndexOnQueue;
            mSession.setMetadata(mMusicProvider.getMusic(musicId));
            mPlayback.setCurrentMediaId(item.getDescription().getMediaId());
            // skip clears pauseOnStart, so any other track prepared later starts at 0.
            mPlayback.setCurrentStreamPosition(mcpVars.pauseOnStart ? (int) mcpVars.currentPosition : 0);
            mPlayback.setState(PlaybackStateCompat.STATE_PAUSED);
            updatePlaybackState(null);
        }

        @Override
        public void onPlayFromSearch(final String query, Bundle extras) {
            Utils.l("playFromSearch query=", query);
            // Example: the query "piano" gives "tracks/piano". This is the same id onLoadChildren
            // passes to retrieveMediaAsync, so browsing and search share one cached list.
            final String category = "tracks/" + query;
            if (mcpVars.mMusicListByGenre.containsKey(category)) {
                // A cached result plays synchronously. Otherwise the first item plays when the
                // loader calls back.
                playFirst(mMusicProvider.getChildren(category, getResources(), false, MusicService.this));
                return;
            }
            MusicProvider.retrieveMediaAsync(MusicService.this, category, new MusicProvider.CallbackRemote() {
                @Override
                public void onMusicReady(List<MediaBrowserCompat.MediaItem> mediaItems) {
                    playFirst(mediaItems);
                }
            });
        }

        private void playFirst(List<MediaBrowserCompat.MediaItem> mediaItems) {
            if (mediaItems != null && !mediaItems.isEmpty()) {
                // Going through onPlayFromMediaId makes the whole section that the first item's id
                // names into the queue.
                onPlayFromMediaId(mediaItems.get(0).getMediaId(), null);
            } else {
                onError(getString(R.string.no_data));
            }
        }

        @Override
        public void onSkipToQueueItem(long queueId) {
            // An id that no item has does nothing.
            for (int i = 0; i < mPlayingQueue.size(); i++) {
                if (mPlayingQueue.get(i).getQueueId() == queueId) {
                    mCurrentIndexOnQueue = i;
                    handlePlayRequest();
                    return;
                }
            }
        }

        @Override
        public void onPause() {
            handlePauseRequest();
        }

        @Override
        public void onStop() {
            handleStopRequest();
        }

        @Override
        public void onSeekTo(long position) {
            mPlayback.seekTo(position);
        }

        @Override
        public void onSkipToNext() {
            // The boolean from skip is ignored, so at either end of the queue the button does
            // nothing.
            skip(1);
        }

        @Override
        public void onSkipToPrevious() {
            skip(-1);
        }

        /**
         * SHUFFLE mixes the queue with the current track first; REVERSE turns it around.
         * Either way the current track plays on.
         */
        @Override
        public void onCustomAction(String action, Bundle extras) {
            // Each action needs a current track, and without one nothing changes.
            if (!isIndexPlayable()) {
                return;
            }
            if (CUSTOM_ACTION_SHUFFLE.equals(action)) {
                // Example: [A,B,C,D] at index 2 becomes C first followed by a shuffle of [A,B,D],
                // with the index set to 0.
                MediaSessionCompat.QueueItem current = mPlayingQueue.remove(mCurrentIndexOnQueue);
                Collections.shuffle(mPlayingQueue);
                mPlayingQueue.add(0, current);
                mCurrentIndexOnQueue = 0;
            } else if (CUSTOM_ACTION_REVERSE.equals(action)) {
                Collections.reverse(mPlayingQueue);
                // Example: size 4 at index 1 reverses to index 4 - 1 - 1 = 2, which is the same
                // track.
                mCurrentIndexOnQueue = mPlayingQueue.size() - 1 - mCurrentIndexOnQueue;
            } else if (CUSTOM_ACTION_MOVE_QUEUE_ITEM.equals(action)) {
                // The full-screen player's queue drawer: a drag moves one item, a swipe removes one.
                MediaSessionCompat.QueueItem current = mPlayingQueue.get(mCurrentIndexOnQueue);
                // "to" is a position in the list after the removal. Example: [A,B,C,D] with from 0
                // and to 2 gives [B,C,A,D], and the current track is then found again by indexOf.
                mPlayingQueue.add(extras.getInt("to"), mPlayingQueue.remove(extras.getInt("from")));
                mCurrentIndexOnQueue = mPlayingQueue.indexOf(current);
            } else if (CUSTOM_ACTION_REMOVE_QUEUE_ITEM.equals(action)) {
                // Removing an item before the current one shifts the index down: [A,B,C] at index
                // 2, removing 0, gives index 1. Removing an item after it changes nothing.
                int pos = extras.getInt("pos");
                mPlayingQueue.remove(pos);
                if (pos < mCurrentIndexOnQueue) {
                    mCurrentIndexOnQueue--;
                } else if (pos == mCurrentIndexOnQueue) {
                    // the item that took its place plays; without one, playing stops
                    updateQueue();
                    if (!skip(0)) {
                        handleStopRequest();
                    }
                    return;
                }
            } else {
                Utils.l("Unsupported action: ", action);
                return;
            }
            // These actions do not go through handlePlayRequest, so the shared index is updated
            // here.
            mcpVars.currentTrackIndex = mCurrentIndexOnQueue;
            updateQueue();
            updatePlaybackState(null);
        }
    }
}
