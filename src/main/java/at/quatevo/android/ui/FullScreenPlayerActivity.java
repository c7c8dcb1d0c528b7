/*
 * Shows and controls the media session's current track full screen, and lets the user jump to,
 * reorder or remove items of the session's queue from a drawer. Controller callbacks feed
 * updatePlaybackState and updateMetadata. The first keeps the last PlaybackStateCompat and runs a
 * once-per-second progress loop on mHandler. The second resolves currentMmc from the loaded lists
 * and redraws the text, duration, artwork and waveform. The edit, download and share actions all
 * read currentMmc, so a track must have arrived first. Drawer edits change mQueue here and send
 * the same positions to MusicService as custom actions.
 */
package at.quatevo.android.ui;

import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import at.quatevo.android.MusicService;
import at.quatevo.android.R;
import at.quatevo.android.itrv.OnStartDragListener;
import at.quatevo.android.itrv.RecyclerListAdapter;
import at.quatevo.android.itrv.SimpleItemTouchHelperCallback;
import at.quatevo.android.ui.tv.EqActivity;
import at.quatevo.android.utils.MediaHelper;
import at.quatevo.android.utils.Sc;
import at.quatevo.android.utils.Utils;
import at.quatevo.android.utils.mcpVars;
import at.quatevo.android.views.CoveredParallaxImageView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The full-screen player: the session's current track (artwork, title, artist, counts and its
 * waveform), play/pause, previous, next and a seek bar, with the current playlist in a drawer on
 * the end side. ActionBarCastActivity inflates the full_screen menu and calls the public members.
 */
public class FullScreenPlayerActivity extends BaseActivity implements OnStartDragListener {

    /**
     * Milliseconds between seek bar refreshes while playing. The bar itself counts milliseconds of
     * the track, so each tick moves it by about 1000 at normal speed.
     */
    private static final long PROGRESS_UPDATE_INTERVAL = 1000;

    /**
     * The playing track's full metadata, or the session's own metadata when the loaded lists don't
     * hold its id. It is null until the first metadata arrives, and it is replaced when
     * reloadTrackDetails gets an answer.
     */
    public MediaMetadataCompat currentMmc;
    /**
     * Read and cleared in onResume, so a set flag refetches the track once per resume, and only
     * while a track is shown.
     */
    public boolean shouldReloadTrackDetails = false;

    private ImageView mArtwork;
    private ImageView mPlayPause;
    private TextView mTitle;
    private TextView mArtist;
    private TextView mCounts;
    private TextView mStart;
    private TextView mEnd;
    private SeekBar mSeekbar;
    private CoveredParallaxImageView mWaveform;
    private RecyclerView mPlaylist;
    private ItemTouchHelper mItemTouchHelper;
    /**
     * A copy of the session's queue in the drawer's order, taken each time the drawer is filled.
     * Its positions are the ones sent to the service on a move or a removal, and the ones used to
     * find a tapped item.
     */
    private List<MediaSessionCompat.QueueItem> mQueue = new ArrayList<>();
    /**
     * The last state from the controller, or null before any. updateProgress extrapolates the
     * position from it, and the play/pause tap reads it.
     */
    private PlaybackStateCompat mLastPlaybackState;
    /**
     * False draws bars on the bottom edge, true draws the mirrored renderer. Only switchRenderer
     * flips it.
     */
    private boolean mReflection = false;
    /**
     * Created with the activity on the main thread, so the progress task runs on the UI thread and
     * may touch views.
     */
    private final Handler mHandler = new Handler();

    /**
     * Reposts itself, so once started it ticks every second until removeCallbacks.
     * updatePlaybackState, onStartTrackingTouch and onStop remove it.
     */
    private final Runnable mUpdateProgressTask = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            mHandler.postDelayed(this, PROGRESS_UPDATE_INTERVAL);
        }
    };

    /**
     * Registered when the controller connects and unregistered in onStop, so these updates only
     * arrive between the two.
     */
    private final MediaControllerCompat.Callback mCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            updatePlaybackState(state);
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            // A null metadata, meaning no track, leaves the last track on screen.
            if (metadata != null) {
                updateMetadata(metadata);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_player);

        mArtwork = (ImageView) findViewById(R.id.ivArtwork);
        mPlayPause = (ImageView) findViewById(R.id.ivPlayPause);
        mTitle = (TextView) findViewById(R.id.tvTrackTitle);
        mArtist = (TextView) findViewById(R.id.tvTrackArtist);
        mCounts = (TextView) findViewById(R.id.tvTrackCounts);
        mStart = (TextView) findViewById(R.id.tvPosition);
        mEnd = (TextView) findViewById(R.id.tvDuration);
        mSeekbar = (SeekBar) findViewById(R.id.sbPosition);
        mWaveform = (CoveredParallaxImageView) findViewById(R.id.ivWaveform);
        mPlaylist = (RecyclerView) findViewById(R.id.rvCurrentPlaylist);
        mPlaylist.setLayoutManager(new LinearLayoutManager(this));

        mPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Buffering counts as playing, so a tap while loading pauses.
                int state = mLastPlaybackState == null ? PlaybackStateCompat.STATE_NONE : mLastPlaybackState.getState();
                if (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_BUFFERING) {
                    getTransportControls().pause();
                } else {
                    getTransportControls().play();
                }
            }
        });
        findViewById(R.id.ivPrev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getTransportControls().skipToPrevious();
            }
        });
        findViewById(R.id.ivNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getTransportControls().skipToNext();
            }
        });
        mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs both for user drags and for setProgress from updateProgress, so the elapsed
                // label follows the thumb either way.
                mStart.setText(Utils.formatDuration(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Progress updates stop while the thumb is held, so they don't move it back.
                mHandler.removeCallbacks(mUpdateProgressTask);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // seekTo takes milliseconds, the same unit as the bar's progress and its max,
                // which comes from the duration.
                getTransportControls().seekTo(seekBar.getProgress());
                // The waveform scrolls to the same fraction. For example, progress 60000 of a max
                // of 240000 gives 0.25. The progress loop stays stopped until updatePlaybackState
                // runs again.
                mWaveform.updateScrollPerc(seekBar.getProgress() / (float) seekBar.getMax(), true);
            }
        });

        // A start through EXTRA_START_FULLSCREEN passes the description, shown until the session
        // connects.
        MediaDescriptionCompat description = getIntent().getParcelableExtra(
                MusicPlayerActivity.EXTRA_CURRENT_MEDIA_DESCRIPTION);
        if (description != null) {
            mTitle.setText(description.getTitle());
            mArtist.setText(description.getSubtitle());
        }

        initializeToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onMediaControllerConnected() {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
        controller.registerCallback(mCallback);
        // The controller may already hold a state and a track from before this connection, so both
        // are drawn now instead of waiting for a callback.
        updatePlaybackState(controller.getPlaybackState());
        if (controller.getMetadata() != null) {
            updateMetadata(controller.getMetadata());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set when the edit page was opened from the menu: the track is fetched again once.
        if (currentMmc != null && shouldReloadTrackDetails) {
            reloadTrackDetails();
            // Cleared once the request is queued, not when it answers, so a failed fetch is not
            // retried on the next resume.
            shouldReloadTrackDetails = false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the per-second loop so it does not keep ticking while the activity is stopped.
        mHandler.removeCallbacks(mUpdateProgressTask);
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
        if (controller != null) {
            controller.unregisterCallback(mCallback);
        }
    }

    private MediaControllerCompat.TransportControls getTransportControls() {
        // The activity's MediaController must be set before any transport call goes through here.
        return MediaControllerCompat.getMediaController(this).getTransportControls();
    }

    private void updatePlaybackState(PlaybackStateCompat state) {
        // The controller can report a null state before any playback. Such a state changes
        // nothing, and the last state is kept.
        if (state == null) {
            return;
        }
        mLastPlaybackState = state;
        boolean playing = state.getState() == PlaybackStateCompat.STATE_PLAYING
                || state.getState() == PlaybackStateCompat.STATE_BUFFERING;
        // Buffering shows the pause icon, matching the tap that pauses while buffering.
        mPlayPause.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);

        // Any pending tick is removed before a new one is posted, so at most one loop runs however
        // many states arrive. Only STATE_PLAYING restarts it, since updateProgress advances the
        // position only in that state.
        mHandler.removeCallbacks(mUpdateProgressTask);
        updateProgress();
        if (state.getState() == PlaybackStateCompat.STATE_PLAYING) {
            mHandler.postDelayed(mUpdateProgressTask, PROGRESS_UPDATE_INTERVAL);
        }
    }

    private void updateProgress() {
        if (mLastPlaybackState == null) {
            return;
        }
        long position = mLastPlaybackState.getPosition();
        // While playing, the position moves on from the state's last update at the state's speed.
        if (mLastPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            // For example, a position of 30000 reported 2500 ms ago at speed 1.0 shows 32500. At
            // speed 2.0 it shows 35000.
            long timeDelta = SystemClock.elapsedRealtime() - mLastPlaybackState.getLastPositionUpdateTime();
            position += (long) (timeDelta * mLastPlaybackState.getPlaybackSpeed());
        }
        // The long is cast to int, and SeekBar clamps a progress above its max to the max.
        mSeekbar.setProgress((int) position);
        // A max of 0 (no duration yet) would make the float division give infinity or NaN, so the
        // waveform is left as it is.
        if (mSeekbar.getMax() > 0) {
            mWaveform.updateScrollPerc(position / (float) mSeekbar.getMax(), false);
        }
    }

    private void updateMetadata(MediaMetadataCompat metadata) {
        // The loaded lists hold the track's full metadata (permalinks, counts, download url).
        MediaMetadataCompat mmc = mcpVars.getMMCByMediaId(metadata.getDescription().getMediaId());
        // In the fallback, the keys that only the loaded lists set may be missing from the
        // session's metadata. There getLong reads 0 and getString reads null.
        currentMmc = mmc != null ? mmc : metadata;
        updateTrackDetails();
        // the drawer's rows mark the playing track anew
        if (mPlaylist.getAdapter() != null) {
            mPlaylist.getAdapter().notifyDataSetChanged();
        }
    }

    private void updateTrackDetails() {
        Utils.l("FullScreenPlayer track: " + currentMmc.getDescription().getMediaId());
        mTitle.setText(currentMmc.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        mArtist.setText(currentMmc.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        // A track without counts shows three zeros, because getLong returns 0 for a key the
        // metadata lacks.
        mCounts.setText(getString(R.string.player_counts,
                Utils.formatNumber(currentMmc.getLong("playback_count")),
                Utils.formatNumber(currentMmc.getLong("likes_count")),
                Utils.formatNumber(currentMmc.getLong("comments_count"))));

        long duration = currentMmc.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
        // The bar's max is the duration in milliseconds, cast to int. Positions and seeks use the
        // same scale.
        mSeekbar.setMax((int) duration);
        mEnd.setText(Utils.formatDuration(duration));

        // Picasso fetches the image off the main thread and sets it into mArtwork once it is
        // loaded.
        Picasso.get().load(currentMmc.getString(MediaMetadataCompat.METADATA_KEY_ART_URI)).into(mArtwork);
        loadWaveform();

        // The menu shows download and edit by the new track.
        invalidateOptionsMenu();
    }

    private void loadWaveform() {
        // The track's JSON (waveform_data, reactions) is kept by id when the track is built.
        final JSONObject track = mcpVars.allJsonArray.get(Long.parseLong(currentMmc.getString("_id")));
        // When the track's JSON is not kept, the waveform already on screen stays.
        if (track == null) {
            return;
        }
        // Posted so the view is measured first: the waveform is drawn to the view's height.
        mWaveform.post(new Runnable() {
            @Override
            public void run() {
                mWaveform.loadWaveform(track, getResources().getColor(R.color.fullscreen_line_color),
                        Color.WHITE, mcpVars.waveformScale);
            }
        });
    }

    private void reloadTrackDetails() {
        // The path joins the user permalink and the track permalink with a slash. For example,
        // "artist" and "song" give "artist/song".
        String infoUrl = Sc.getTrackInfo(currentMmc.getString("permalink") + "/" + currentMmc.getString("tpermalink"));
        Utils.l(infoUrl);
        // Volley delivers the response on the main thread, so the listener updates views directly.
        // With a null error listener, a failed request leaves the screen as it was.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, infoUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The rebuilt metadata takes its genre from the track it replaces.
                            currentMmc = MediaHelper.buildFromJSON(response,
                                    currentMmc.getString(MediaMetadataCompat.METADATA_KEY_GENRE), 0, 1);
                            updateTrackDetails();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, null);
        mcpVars.sInstance.addToRequestQueue(jsObjRequest);
    }

    ///////////////////////////
    //      MENU ITEMS       //
    ///////////////////////////

    public String getEditUrl() {
        return Sc.getEditUrlIframe(currentMmc.getString("tpermalink"));
    }

    public void downloadTrack() {
        Uri uri = Uri.parse(Sc.getAuthUrl(currentMmc.getString("download_url")));
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle(currentMmc.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        // The system shows the download's progress and keeps a notification once it completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        String fileName = currentMmc.getString("download_filename");
        // Without a file name, DownloadManager saves to its default destination under its own
        // name.
        if (fileName != null && fileName.length() > 0) {
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        }
        ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
    }

    public void openShareIntent() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, currentMmc.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        // The track's page: host / user permalink / track permalink.
        share.putExtra(Intent.EXTRA_TEXT, Sc.htHost + "/" + currentMmc.getString("permalink")
                + "/" + currentMmc.getString("tpermalink"));
        // The chooser asks the user for the target app each time and is titled with the share
        // string.
        startActivity(Intent.createChooser(share, getString(R.string.share)));
    }

    /**
     * Switches the waveform between its two renderers: bars standing on the bottom edge, and bars
     * mirrored around the middle with a translucent reflection.
     */
    public void switchRenderer() {
        mReflection = !mReflection;
        mWaveform.setReflectionAlpha(mReflection ? 0x80000000 : 0);
        // loadWaveform only redraws a track it has not loaded yet.
        mWaveform.loadedTrackId = 0;
        // With no track yet there is nothing to redraw. The new renderer is used when the next
        // track's waveform loads.
        if (currentMmc != null) {
            loadWaveform();
        }
    }

    public void showEq() {
        startActivity(new Intent(this, EqActivity.class));
    }

    // The full_screen menu has no duration or genre filter.
    @Override
    protected void showDurationDialog() {
    }

    @Override
    protected void showGenresDialog() {
    }

    ///////////////////////////
    //   CURRENT PLAYLIST    //
    ///////////////////////////

    /**
     * Fills the drawer from the session's queue; called each time the drawer opens. mQueue holds
     * the same items in the drawer's order, so a tap finds its place after moves and swipes.
     */
    public void initCurrentPlaylist() {
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
        // Without a controller or a queue, the drawer keeps its last adapter, or stays empty.
        if (controller == null || controller.getQueue() == null) {
            return;
        }
        // A copy of the session's list, so the adapter's moves and removals change only this list
        // directly.
        mQueue = new ArrayList<>(controller.getQueue());
        RecyclerListAdapter adapter = new RecyclerListAdapter(this, this, mQueue);
        mPlaylist.setAdapter(adapter);
        // The old helper is detached first, so reopening the drawer does not leave two helpers
        // both handling drags and swipes.
        if (mItemTouchHelper != null) {
            mItemTouchHelper.attachToRecyclerView(null);
        }
        mItemTouchHelper = new ItemTouchHelper(new SimpleItemTouchHelperCallback(adapter));
        mItemTouchHelper.attachToRecyclerView(mPlaylist);
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Called by the adapter's drag handle. mItemTouchHelper exists whenever an adapter does,
        // since initCurrentPlaylist makes both.
        mItemTouchHelper.startDrag(viewHolder);
    }

    /**
     * The service numbers its queue anew after each change, so the item is played by its place:
     * the session's item at the same position.
     */
    public void onItemClicked(MediaSessionCompat.QueueItem item) {
        // The row's place in mQueue stands for the same place in the session's queue. For example,
        // a tap on the third row plays the id of queue.get(2).
        int position = mQueue.indexOf(item);
        List<MediaSessionCompat.QueueItem> queue = MediaControllerCompat.getMediaController(this).getQueue();
        getTransportControls().skipToQueueItem(queue.get(position).getQueueId());
        // Only the end-side drawer, which holds the playlist, is closed.
        mDrawerLayout.closeDrawer(GravityCompat.END);
    }

    public void onItemMove(int fromPosition, int toPosition) {
        // The adapter swaps neighbours, one step at a time.
        Collections.swap(mQueue, fromPosition, toPosition);
        Bundle extras = new Bundle();
        // mQueue is swapped before the action is sent, so a tap right after a move already finds
        // the new order.
        extras.putInt("from", fromPosition);
        extras.putInt("to", toPosition);
        getTransportControls().sendCustomAction(MusicService.CUSTOM_ACTION_MOVE_QUEUE_ITEM, extras);
    }

    public void onItemDismiss(int position) {
        // The item is removed here at the same position that is sent as "pos", so mQueue's indices
        // match what was asked of the service.
        mQueue.remove(position);
        Bundle extras = new Bundle();
        extras.putInt("pos", position);
        getTransportControls().sendCustomAction(MusicService.CUSTOM_ACTION_REMOVE_QUEUE_ITEM, extras);
    }
}
