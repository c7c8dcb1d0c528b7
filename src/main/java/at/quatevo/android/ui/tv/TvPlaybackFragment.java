/*
 * Builds a leanback playback controls row for the session's current track and keeps it in step
 * with the media controller. updateMetadata replaces the row for each new track and reapplies the
 * last known state. updatePlaybackState stores that state, flips play/pause and starts the
 * progress runnable, which ticks once a second while playing. Button clicks and seeks go to the
 * activity's media controller transport controls, and the focused action is handed to the
 * activity. When RECORD_AUDIO is held, a visualizer on the output mix draws the waveform as the
 * row's image.
 */
package at.quatevo.android.ui.tv;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.audiofx.Visualizer;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.ActivityCompat;
import androidx.leanback.app.PlaybackSupportFragment;
import androidx.leanback.widget.AbstractDetailsDescriptionPresenter;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.ControlButtonPresenterSelector;
import androidx.leanback.widget.OnActionClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.PlaybackControlsRow;
import androidx.leanback.widget.PlaybackControlsRowPresenter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import at.quatevo.android.utils.Utils;

/**
 * The TV player's controls: the current track, play/pause and skip, with the progress of the
 * session's playback state. TvPlaybackActivity feeds it the controller's metadata and states.
 */
public class TvPlaybackFragment extends PlaybackSupportFragment {

    /**
     * Made anew for each track; null until the first metadata arrives.
     */
    PlaybackControlsRow mPlaybackControlsRow;
    /**
     * The output mix's visualizer; made only once RECORD_AUDIO is granted.
     */
    Visualizer mVisualizer;

    /**
     * Holds at most one row, the current controls row, always at index 0 (added when empty,
     * replaced otherwise).
     */
    private ArrayObjectAdapter mRowsAdapter;
    /**
     * Shared by every controls row, so the same three action objects carry over from track to
     * track.
     */
    private ArrayObjectAdapter mPrimaryActionsAdapter;
    private PlaybackControlsRow.PlayPauseAction mPlayPauseAction;
    /**
     * Kept so a row made for a later track can be brought to the current state, and read by the
     * progress runnable.
     */
    private PlaybackStateCompat mLastState;
    /**
     * Made with no looper argument, so the progress runnable runs on the thread that created the
     * fragment.
     */
    private final Handler mHandler = new Handler();

    /**
     * Shows the position of the last state; while playing it moves on with the time since that
     * state and runs again each second.
     */
    private final Runnable mUpdateProgress = new Runnable() {
        @Override
        public void run() {
            // E.g. a playing state at position 30000 ms, updated at elapsed time 100000, shows
            // 32500 when run at 102500.
            long position = mLastState.getPosition();
            if (mLastState.getState() == PlaybackStateCompat.STATE_PLAYING) {
                position += SystemClock.elapsedRealtime() - mLastState.getLastPositionUpdateTime();
                // Only a playing state reschedules itself, so paused or stopped states show one
                // fixed position.
                mHandler.postDelayed(this, 1000);
            }
            // Milliseconds are cast to int for the row.
            mPlaybackControlsRow.setCurrentTime((int) position);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The description presenter casts each row item to metadata, which holds because each row
        // is built from a MediaMetadataCompat in updateMetadata.
        PlaybackControlsRowPresenter presenter = new PlaybackControlsRowPresenter(new AbstractDetailsDescriptionPresenter() {
            @Override
            protected void onBindDescription(ViewHolder vh, Object item) {
                MediaMetadataCompat metadata = (MediaMetadataCompat) item;
                vh.getTitle().setText(metadata.getDescription().getTitle());
                vh.getSubtitle().setText(metadata.getDescription().getSubtitle());
            }
        });
        presenter.setOnActionClickedListener(new OnActionClickedListener() {
            @Override
            public void onActionClicked(Action action) {
                MediaControllerCompat.TransportControls controls =
                        MediaControllerCompat.getMediaController(getActivity()).getTransportControls();
                // Compared by identity; the play/pause action is the single object made in
                // onCreate.
                if (action == mPlayPauseAction) {
                    // The index shows what a click will do: PLAY is set by updatePlaybackState
                    // when the session is not playing.
                    if (mPlayPauseAction.getIndex() == PlaybackControlsRow.PlayPauseAction.PLAY) {
                        controls.play();
                    } else {
                        controls.pause();
                    }
                } else if (action instanceof PlaybackControlsRow.SkipNextAction) {
                    controls.skipToNext();
                } else if (action instanceof PlaybackControlsRow.SkipPreviousAction) {
                    controls.skipToPrevious();
                }
            }
        });
        // The activity turns DPAD left/right on a selected skip action into a 10 s seek.
        setOnItemViewSelectedListener(new OnItemViewSelectedListener() {
            // Anything that is not an Action, such as the row itself, clears the activity's
            // selection.
            @Override
            public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                                       RowPresenter.ViewHolder rowViewHolder, Row row) {
                ((TvPlaybackActivity) getActivity()).mSelectedAction = item instanceof Action ? (Action) item : null;
            }
        });

        ClassPresenterSelector presenterSelector = new ClassPresenterSelector();
        // Only PlaybackControlsRow items get a presenter; the rows adapter holds nothing else.
        presenterSelector.addClassPresenter(PlaybackControlsRow.class, presenter);
        mRowsAdapter = new ArrayObjectAdapter(presenterSelector);
        setAdapter(mRowsAdapter);

        // Actions are made once here; buttons run previous, play/pause, next.
        mPlayPauseAction = new PlaybackControlsRow.PlayPauseAction(getActivity());
        mPrimaryActionsAdapter = new ArrayObjectAdapter(new ControlButtonPresenterSelector());
        mPrimaryActionsAdapter.add(new PlaybackControlsRow.SkipPreviousAction(getActivity()));
        mPrimaryActionsAdapter.add(mPlayPauseAction);
        mPrimaryActionsAdapter.add(new PlaybackControlsRow.SkipNextAction(getActivity()));

        // initRenderer needs a visualizer, so it runs only when checkPermissions could make one.
        checkPermissions();
        if (mVisualizer != null) {
            initRenderer();
        }
    }

    @Override
    public void onStop() {
        // Stops the once-a-second updates while the fragment is not visible.
        mHandler.removeCallbacks(mUpdateProgress);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (mVisualizer != null) {
            // Frees the native visualizer.
            mVisualizer.release();
        }
        super.onDestroy();
    }

    protected void updateMetadata(MediaMetadataCompat metadata) {
        // A new row per track; the rows adapter swaps it in at index 0 below.
        mPlaybackControlsRow = new PlaybackControlsRow(metadata);
        mPlaybackControlsRow.setPrimaryActionsAdapter(mPrimaryActionsAdapter);
        // Duration in milliseconds from the metadata; getLong gives 0 when the key is absent.
        mPlaybackControlsRow.setTotalTime((int) metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        if (mRowsAdapter.size() == 0) {
            mRowsAdapter.add(mPlaybackControlsRow);
        } else {
            mRowsAdapter.replace(0, mPlaybackControlsRow);
        }
        // Metadata can arrive after the state; reapplying the stored state sets the new row's
        // button and position.
        if (mLastState != null) {
            updatePlaybackState(mLastState);
        }
    }

    protected void updatePlaybackState(PlaybackStateCompat state) {
        // Stored even when null or before any row exists, so updateMetadata can apply it later.
        mLastState = state;
        // Drops any pending tick first, so only one chain of updates runs.
        mHandler.removeCallbacks(mUpdateProgress);
        if (state == null || mPlaybackControlsRow == null) {
            return;
        }
        mPlayPauseAction.setIndex(state.getState() == PlaybackStateCompat.STATE_PLAYING
                ? PlaybackControlsRow.PlayPauseAction.PAUSE : PlaybackControlsRow.PlayPauseAction.PLAY);
        // Rebinds just the play/pause button so its icon changes.
        mPrimaryActionsAdapter.notifyArrayItemRangeChanged(mPrimaryActionsAdapter.indexOf(mPlayPauseAction), 1);
        // Runs at once rather than posting, so the position shows now and, while playing, the next
        // tick is scheduled.
        mUpdateProgress.run();
    }

    protected void seekTo(long position) {
        MediaControllerCompat.getMediaController(getActivity()).getTransportControls().seekTo(position);
        // Shows the target at once; the next state from the session moves it on.
        mPlaybackControlsRow.setCurrentTime((int) position);
    }

    /**
     * Without RECORD_AUDIO this asks for it (request code 1, which the activity answers by calling
     * here again); with it, the visualizer is made.
     */
    protected void checkPermissions() {
        if (!Utils.hasPermission(getActivity(), Manifest.permission.RECORD_AUDIO)) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, 1);
        } else if (mVisualizer == null) {
            try {
                // Session 0 captures the global output mix.
                mVisualizer = new Visualizer(0);
            } catch (RuntimeException e) {
                // Creation throws when no visualizer can be had; mVisualizer then stays null and
                // no waveform is drawn.
                Utils.l(e, "no visualizer");
            }
        }
    }

    /**
     * Draws the output's waveform, as it plays, as the picture of the controls row.
     */
    protected void initRenderer() {
        // Smallest capture size, so each waveform and bitmap is as narrow as it can be.
        mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[0]);
        // Asks for waveform data only (true, false) at half the top capture rate, which Visualizer
        // gives in milliHertz.
        mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
                // Captures may arrive before the first track or after the fragment is detached;
                // both skip drawing.
                if (mPlaybackControlsRow == null || getActivity() == null) return;
                // One column per sample and 256 rows, one per value of an unsigned byte.
                Bitmap bitmap = Bitmap.createBitmap(waveform.length, 256, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                Paint paint = new Paint();
                paint.setColor(Color.WHITE);
                // Samples are unsigned 8 bit, 128 being silence.
                for (int i = 1; i < waveform.length; i++) {
                    // Joins neighbouring samples; & 0xFF maps the signed byte to 0..255, e.g. -128
                    // becomes 128.
                    canvas.drawLine(i - 1, (waveform[i - 1] & 0xFF), i, (waveform[i] & 0xFF), paint);
                }
                mPlaybackControlsRow.setImageBitmap(getActivity(), bitmap);
            }

            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
            }
        }, Visualizer.getMaxCaptureRate() / 2, true, false);
        // Capture starts only once enabled.
        mVisualizer.setEnabled(true);
    }
}
