package at.quatevo.android.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import at.quatevo.android.MusicService;
import at.quatevo.android.model.MusicProvider;
import at.quatevo.android.utils.MediaIDHelper;
import at.quatevo.android.utils.Utils;
import at.quatevo.android.utils.mcpVars;

import com.danikula.videocache.CacheListener;
import com.danikula.videocache.HttpProxyCacheServer;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.matomo.sdk.Tracker;
import org.matomo.sdk.extra.TrackHelper;

/**
 * A class that implements local media playback using {@link android.media.MediaPlayer}
 */
public class LocalPlayback implements Playback, AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnBufferingUpdateListener {

    public final static float VOLUME_DUCK = 0.2f;
    public final static float VOLUME_NORMAL = 1.0f;
    // we don't have focus, but can duck (play at a low volume)
    private static final int AUDIO_NO_FOCUS_CAN_DUCK = 1;
    // we don't have audio focus, and can't duck
    private static final int AUDIO_NO_FOCUS_NO_DUCK = 0;
    // we have full audio focus
    private static final int AUDIO_FOCUSED = 2;
    private final IntentFilter mAudioNoisyIntentFilter =
            new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    private final Context mContext;
    private final MusicProvider mMusicProvider;
    private final WifiManager.WifiLock mWifiLock;
    private final PowerManager.WakeLock wakeLock;
    private int mState;
    private boolean mPlayOnFocusGain;
    private Callback mCallback;
    private CustomMediaPlayer mMediaPlayer;
    private volatile long mCurrentPosition;
    private volatile String mCurrentMediaId;

    private final AudioManager mAudioManager;

    private volatile boolean mAudioNoisyReceiverRegistered;
    // Type of audio focus we have:
    private int mAudioFocus = AUDIO_NO_FOCUS_NO_DUCK;

    /**
     * Pauses on headphone unplug. It is registered only while playback is requested or seeking.
     */
    private final BroadcastReceiver mAudioNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                Utils.l("Headphones disconnected.");
                if (isPlaying()) {
                    try {
                        pause();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    private CacheListener cacheListener = new CacheListener() {
        @Override
        public void onCacheAvailable(File file, String url, int percentsAvailable) {
            // A fully cached file needs no more network, so the Wi-Fi lock is released early.
            if (percentsAvailable == 100) {
                Utils.l("onCacheAv: " + file + " : " + url + " : " + percentsAvailable);
                if (mWifiLock.isHeld()) {
                    Utils.l("releasing wifi wakelock");
                    mWifiLock.release();
                }
            }
        }
    };

    public LocalPlayback(Context context, MusicProvider musicProvider) {

        mContext = context;
        mMusicProvider = musicProvider;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        mWifiLock = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "quateVo_lock");

        mState = PlaybackStateCompat.STATE_NONE;

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "quateVo:MyWakelockTag");
    }

    /**
     * dataSource is static, so it holds the last path set on any instance. Only the String
     * overload records it; the Uri overload leaves it unchanged.
     */
    static class CustomMediaPlayer extends MediaPlayer {
        static String dataSource;

        /**
         * Returns the last specified data source
         */
        public static String getDataSource() {
            return dataSource;
        }

        /**
         * Sets the data source (file-path or http/rtsp URL) to use.
         *
         * @param path the path of the file, or the http/rtsp URL of the stream you want to play
         * @throws IllegalStateException    if it is called in an invalid state
         */
        @Override
        public void setDataSource(String path)
                throws IOException, IllegalArgumentException, SecurityException,
                IllegalStateException {

            // Saved after super succeeds, so a call that throws leaves the previous value.
            super.setDataSource(path);

            // Save new data source:
            dataSource = path;
        }
    }

    @Override
    public void start() {

    }

    @Override
    public void stop(boolean notifyListeners) {
        mState = PlaybackStateCompat.STATE_STOPPED;
        if (notifyListeners && mCallback != null) {
            mCallback.onPlaybackStatusChanged(mState);
        }
        // The position must be read before relaxResources(true) drops the player, so
        // getCurrentStreamPosition keeps returning it afterwards.
        mCurrentPosition = getCurrentStreamPosition();
        // Give up Audio focus
        giveUpAudioFocus();
        unregisterAudioNoisyReceiver();
        // Relax all resources
        relaxResources(true);
    }

    @Override
    public boolean isConnected() {
        // this will always be true for local playback
        return true;
    }

    @Override
    public int getState() {
        return mState;
    }

    @Override
    public void setState(int state) {
        this.mState = state;
    }

    @Override
    public boolean isPlaying() {
        // A requested play counts as playing while it waits for focus or preparation, not only
        // while the player is actually running.
        return mPlayOnFocusGain || (mMediaPlayer != null && mMediaPlayer.isPlaying());
    }

    @Override
    public long getCurrentStreamPosition() {
        // Without a player, the last saved position is returned.
        return mMediaPlayer != null
                ? mMediaPlayer.getCurrentPosition() : mCurrentPosition;
    }

    @Override
    public void setCurrentStreamPosition(int pos) {
        this.mCurrentPosition = pos;
    }

    @Override
    public void updateLastKnownStreamPosition() {
        if (mMediaPlayer != null) {
            mCurrentPosition = mMediaPlayer.getCurrentPosition();
        }
    }

    @Override
    public void play(MediaSessionCompat.QueueItem item) {

        // Set before asking for focus, so configMediaPlayerState starts playback once focus is
        // held and the player is prepared.
        mPlayOnFocusGain = true;
        tryToGetAudioFocus();
        registerAudioNoisyReceiver();
        String mediaId = item.getDescription().getMediaId();
        // TextUtils.equals treats two nulls as equal, so a null id is not a change.
        boolean mediaHasChanged = !TextUtils.equals(mediaId, mCurrentMediaId);
        if (mediaHasChanged) {
            mCurrentPosition = 0;
            mCurrentMediaId = mediaId;
        }

        // Playback resumes in place only for the same media, from PAUSED, with a live player.
        // Anything else rebuilds the stream from the start or from the reset position.
        if (mState == PlaybackStateCompat.STATE_PAUSED && !mediaHasChanged && mMediaPlayer != null) {
            configMediaPlayerState();
        } else {
            mState = PlaybackStateCompat.STATE_STOPPED;
            relaxResources(false);
            MediaMetadataCompat track = mMusicProvider.getMusic(
                    MediaIDHelper.extractMusicIDFromMediaID(
                            item.getDescription().getMediaId()));
            // An unknown track returns with the state already STOPPED and no callback.
            if (track == null) {
                return;
            }

            // use the preview url, falling back to the full source when there is
            // no preview or playback mode 0 is selected
            String playback_url = track.getString("preview_url");
            // This writes the shared mode, so later plays also use the full source until something
            // else changes it.
            if (playback_url == null || playback_url.length() == 0) mcpVars.playback_mode = 0;

            if (mcpVars.playback_mode == 0)
                playback_url = track.getString("__SOURCE__");
            // With no usable URL nothing is played and no callback is made; the state stays
            // STOPPED.
            if (playback_url != null && playback_url.length() > 0) {
                Utils.l(playback_url);
                playStream(playback_url, track);
                // The context must be a MusicService whose application is mcpVars, or this cast
                // throws.
                Tracker tracker = ((mcpVars) ((MusicService) mContext).getApplication()).getTracker();
                TrackHelper.track().screen("/" + LocalPlayback.class.getSimpleName()).title(item
                        .getDescription().getSubtitle() + " - " + item.getDescription().getTitle
                        ()).with(tracker);
            }
        }
    }

    private void playStream(String url, MediaMetadataCompat track) {
        try {
            // The value -1 stays until onPrepared stores the real duration; onCompletion compares
            // against it.
            mcpVars.currentTrackDuration = -1;

            createMediaPlayerIfNeeded();

            mState = PlaybackStateCompat.STATE_BUFFERING;
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Starts preparing the media player in the background. When it's done, it will call
            // our OnPreparedListener (that is, the onPrepared() method on this class, since we set
            // the listener to 'this').
            //
            // Until the media player is prepared, we *cannot* call start() on it!

            if (mcpVars.enableMp3Cache) {
                HttpProxyCacheServer proxy = mcpVars.getProxy(mContext);
                boolean fromCache = proxy.isCached(url);
                if (fromCache)
                    Utils.l("Play from cache " + track.getDescription().getTitle());
                Utils.l("Play with proxy " + track.getDescription().getTitle());
                // The proxy URL and the cache listener both use the redirected URL, so the
                // listener's events match this stream.
                String proxyUrl = proxy.getProxyUrl(Utils.getRedirect(url));
                proxy.registerCacheListener(cacheListener, Utils.getRedirect(url));
                mMediaPlayer.setDataSource(proxyUrl);
                mMediaPlayer.prepareAsync();

                // If we are streaming from the internet, we want to hold a
                // Wifi lock, which prevents the Wifi radio from going to
                // sleep while the song is playing.
                mMediaPlayer.setWakeMode(mContext, PowerManager.PARTIAL_WAKE_LOCK);
                // The Wi-Fi lock is released when the cache reaches 100%, when buffering reaches
                // 100%, or in relaxResources.
                mWifiLock.acquire();
                // The timeout is 30 × 60 × 1000 = 1,800,000 ms. Because it is only taken when not
                // held, it runs from the first acquisition.
                if (!wakeLock.isHeld())
                    wakeLock.acquire(30 * 60 * 1000L);

                if (mCallback != null) {
                    mCallback.onPlaybackStatusChanged(mState);
                }
            } else {
                // The redirect is resolved on a background thread. Player setup, the locks and the
                // BUFFERING report finish in onPostExecute.
                new getRedirectAsync().execute(url);
            }

        } catch (Exception e) {
            Utils.l(e, "Exception playing song");
            if (mCallback != null) {
                mCallback.onError(e.getMessage());
            }
        }
    }

    @Override
    public void pause() {
        if (mState == PlaybackStateCompat.STATE_PLAYING) {
            // Pause media player.
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                mCurrentPosition = mMediaPlayer.getCurrentPosition();
            }
            // while paused, retain the MediaPlayer but release the locks
            relaxResources(false);
        }
        // PAUSED is set even if the player was not playing, which lets a later play of the same
        // media take the resume path.
        mState = PlaybackStateCompat.STATE_PAUSED;
        if (mCallback != null) {
            mCallback.onPlaybackStatusChanged(mState);
        }
        unregisterAudioNoisyReceiver();
    }

    @Override
    public void seekTo(long position) {
        Utils.l("seekTo called with ", position);

        if (mMediaPlayer == null) {
            // If we do not have a current media player, simply update the current position
            mCurrentPosition = position;
        } else {
            // Switching to BUFFERING only when playing makes onSeekComplete resume playback. A
            // paused player stays paused after the seek.
            if (mMediaPlayer.isPlaying()) {
                mState = PlaybackStateCompat.STATE_BUFFERING;
            }
            registerAudioNoisyReceiver();
            mMediaPlayer.seekTo((int) position);
            if (mCallback != null) {
                mCallback.onPlaybackStatusChanged(mState);
            }
        }
    }

    @Override
    public void setCallback(Callback callback) {
        this.mCallback = callback;
    }

    @Override
    public String getCurrentMediaId() {
        return mCurrentMediaId;
    }

    @Override
    public void setCurrentMediaId(String currentMediaId) {
        this.mCurrentMediaId = currentMediaId;
    }

    /**
     * Try to get the system audio focus.
     */
    private void tryToGetAudioFocus() {
        Utils.l("tryToGetAudioFocus");
        int result =
                mAudioManager.requestAudioFocus(
                        this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // Any result other than granted counts as no focus and no ducking, so
        // configMediaPlayerState will not start playback.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mAudioFocus = AUDIO_FOCUSED;
        } else {
            mAudioFocus = AUDIO_NO_FOCUS_NO_DUCK;
        }
    }

    /**
     * Give up the audio focus.
     */
    private void giveUpAudioFocus() {
        Utils.l("giveUpAudioFocus");
        // mAudioFocus only changes when the abandon request succeeds.
        if (mAudioManager.abandonAudioFocus(this)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mAudioFocus = AUDIO_NO_FOCUS_NO_DUCK;
        }
    }

    /**
     * Reconfigures MediaPlayer according to audio focus settings and
     * starts/restarts it. This method starts/restarts the MediaPlayer
     * respecting the current audio focus state. So if we have focus, it will
     * play normally; if we don't have focus, it will either leave the
     * MediaPlayer paused or set it to a low volume, depending on what is
     * allowed by the current focus settings.
     */
    private void configMediaPlayerState() {


        // Without focus, a playing player is paused. mPlayOnFocusGain is left set so playback
        // resumes on the next gain.
        if (mAudioFocus == AUDIO_NO_FOCUS_NO_DUCK) {
            // If we don't have audio focus and can't duck, we have to pause,
            if (mState == PlaybackStateCompat.STATE_PLAYING) {
                pause();
            }
        } else {  // we have audio focus:
            registerAudioNoisyReceiver();
            if (mAudioFocus == AUDIO_NO_FOCUS_CAN_DUCK) {
                if (mMediaPlayer != null) {
                    mMediaPlayer.setVolume(VOLUME_DUCK, VOLUME_DUCK); // we'll be relatively quiet
                }
            } else {
                if (mMediaPlayer != null) {
                    mMediaPlayer.setVolume(VOLUME_NORMAL, VOLUME_NORMAL); // we can be loud again
                }
            }
            // If we were playing when we lost focus, we need to resume playing.
            if (mPlayOnFocusGain) {
                if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {

                    // Player is at the expected position, start right away
                    if (mCurrentPosition == mMediaPlayer.getCurrentPosition()) {
                        mMediaPlayer.start();
                        mState = PlaybackStateCompat.STATE_PLAYING;

                    } else {  // Position differs, seek first; playback starts in onSeekComplete
                        mMediaPlayer.seekTo((int) mCurrentPosition);
                        mState = PlaybackStateCompat.STATE_BUFFERING;

                    }
                }
                mPlayOnFocusGain = false;
            }
        }
        if (mCallback != null) {
            mCallback.onPlaybackStatusChanged(mState);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Utils.l("onAudioFocusChange. focusChange=", focusChange);
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // We have gained focus:
            mAudioFocus = AUDIO_FOCUSED;

        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS ||
                focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
                focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            // We have lost focus. If we can duck (low playback volume), we can keep playing.
            // Otherwise, we need to pause the playback.
            boolean canDuck = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
            mAudioFocus = canDuck ? AUDIO_NO_FOCUS_CAN_DUCK : AUDIO_NO_FOCUS_NO_DUCK;

            // If we are playing, we need to reset media player by calling configMediaPlayerState
            // with mAudioFocus properly set.
            if (mState == PlaybackStateCompat.STATE_PLAYING && !canDuck) {
                // If we don't have audio focus and can't duck, we save the information that
                // we were playing, so that we can resume playback once we get the focus back.
                mPlayOnFocusGain = true;
            }
        } else {
            Utils.l("onAudioFocusChange: Ignoring unsupported focusChange: ", focusChange);
        }
        // Called for every change, ignored ones included, so the player always matches
        // mAudioFocus.
        configMediaPlayerState();
    }


    @Override
    public void onSeekComplete(MediaPlayer player) {
        Utils.l("onSeekComplete from MediaPlayer:", player.getCurrentPosition());
        mCurrentPosition = player.getCurrentPosition();
        // Only a seek made while BUFFERING restarts playback. A seek on a paused player records
        // the new position and stays paused.
        if (mState == PlaybackStateCompat.STATE_BUFFERING) {
            registerAudioNoisyReceiver();
            mMediaPlayer.start();
            mState = PlaybackStateCompat.STATE_PLAYING;
        }
        if (mCallback != null) {
            mCallback.onPlaybackStatusChanged(mState);
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        Utils.l("onCompletion from MediaPlayer");
        // The media player finished playing the current song.
        if (mCallback != null) {
            // Only a true end of track goes to the callback: the position must reach the player's
            // duration and also the duration recorded in onPrepared. Otherwise the player seeks
            // back to the saved mcpVars.currentPosition. Before onPrepared the recorded value is
            // -1, so the second test always passes. Nothing happens when no callback is set.
            if (player.getCurrentPosition() >= player.getDuration()
                    && player.getCurrentPosition() >= mcpVars.currentTrackDuration) {
                try {
                    mCallback.onCompletion();
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
            } else {
                try {
                    // BUFFERING makes onSeekComplete start the player again.
                    mState = PlaybackStateCompat.STATE_BUFFERING;
                    mMediaPlayer.seekTo((int) mcpVars.currentPosition);
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        Utils.l("onPrepared from MediaPlayer");
        // The media player is done preparing. That means we can start playing if we
        // have audio focus.
        mcpVars.currentTrackDuration = player.getDuration();
        // With pauseOnStart the saved position is restored. Otherwise the saved state is written
        // with 0 and the current track index.
        if (mcpVars.pauseOnStart) {
            seekTo(mcpVars.currentPosition);
        } else {
            try {
                mcpVars.saveState(mContext, 0, mcpVars.currentTrackIndex);
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
        configMediaPlayerState();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer player, int percent) {
        // At 100% the whole stream is buffered and needs no more network, so the Wi-Fi lock can
        // go.
        if (percent == 100) {
            Utils.l("releasing wifi wakelock. buffered.");
            if (mWifiLock.isHeld()) {
                mWifiLock.release();
            }
        }
        Utils.l("buffered: " + percent);
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        Utils.l("Media player error: what=" + what + ", extra=" + extra);

        if (mCallback != null) {
            mCallback.onError("MediaPlayer error " + what + " (" + extra + ")");
        }
        String detail = null;
        if (what == MediaPlayer.MEDIA_ERROR_IO) {
            detail = "IO Error";
        } else if (what == MediaPlayer.MEDIA_ERROR_MALFORMED) {
            detail = "Bitstream unsupported";
        } else if (what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
            detail = "Invalid progressive playback";
        } else if (what == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
            detail = "Operation time out";
        } else if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            detail = "MediaPlayer died";
        } else if (what == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
            detail = "File spec is not supported in the media framework";
        } else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            detail = "Unknown error";
        }
        Utils.l(detail);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion for it. The callback is told first; the detail text is only logged.
        return true; // true indicates we handled the error
    }

    /**
     * Ensures that the MediaPlayer is not null.
     */
    private void createMediaPlayerIfNeeded() {
        Utils.l("createMediaPlayerIfNeeded. needed? ", mMediaPlayer == null);
        // A new player gets its listeners once. An existing one is reset to idle so a new data
        // source can be set.
        if (mMediaPlayer == null) {
            mMediaPlayer = new CustomMediaPlayer();
            // Effects are bound to this session id, so it is published for applyEQ and
            // setupAudioEffect.
            mcpVars.audioSessionId = mMediaPlayer.getAudioSessionId();
            mcpVars.setEQ = true;
            if (mcpVars.EQEnabled) {

                // The Handler uses the calling thread's Looper, so this must run on a thread that
                // has one. applyEQ runs 100 ms later on that thread.
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    public void run() {
                        applyEQ();
                    }
                };
                handler.postDelayed(runnable, 100);
            }

            // Make sure the media player will acquire a wake-lock while
            // playing. If we don't do that, the CPU might go to sleep while the
            // song is playing, causing playback to stop.
            //
            // Remember that to use this, we have to declare the
            // android.permission.WAKE_LOCK permission in AndroidManifest.xml.
            mMediaPlayer.setWakeMode(mContext.getApplicationContext(),
                    PowerManager.PARTIAL_WAKE_LOCK);

            // we want the media player to notify us when it's ready preparing,
            // and when it's done playing:
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnBufferingUpdateListener(this);
            mMediaPlayer.setOnSeekCompleteListener(this);
        } else {
            mMediaPlayer.reset();
        }

        // The preset position is reread from preferences on every call, so applyEQ sees the
        // current choice.
        mcpVars.EQpresetPos = (short) Utils.getEQPreset(mcpVars.getPrefsSettings(mContext));
    }

    /**
     * Releases resources used by the service for playback. This includes the
     * wake locks, the audio effects and possibly the MediaPlayer.
     *
     * @param releaseMediaPlayer Indicates whether the Media Player should also
     *                           be released or not
     */
    private void relaxResources(boolean releaseMediaPlayer) {
        Utils.l("relaxResources. releaseMediaPlayer=", releaseMediaPlayer);


        // stop and release the Media Player, if it's available
        if (releaseMediaPlayer && mMediaPlayer != null) {
            // Effects are tied to this player's session, so they are disabled and released
            // together with it. The context must be a MusicService for these casts.
            if (((mcpVars) ((MusicService) mContext).getApplication()).mEqualizer != null) {
                ((mcpVars) ((MusicService) mContext).getApplication()).mEqualizer.setEnabled(false);
                ((mcpVars) ((MusicService) mContext).getApplication()).mEqualizer.release();
                ((mcpVars) ((MusicService) mContext).getApplication()).mEqualizer = null;

            }
            if (((mcpVars) ((MusicService) mContext).getApplication()).mBassBoost != null) {
                ((mcpVars) ((MusicService) mContext).getApplication()).mBassBoost.setEnabled(false);
                ((mcpVars) ((MusicService) mContext).getApplication()).mBassBoost.release();
                ((mcpVars) ((MusicService) mContext).getApplication()).mBassBoost = null;
            }
            // reset before release returns the player to idle before it is freed.
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;

        }

        if (mWifiLock.isHeld()) {
            mWifiLock.release();
        }

        if (wakeLock.isHeld()) {
            wakeLock.release();
        }

        try {
            if (mcpVars.DSPEnabled)
                setupAudioEffect(false);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

    }

    private void registerAudioNoisyReceiver() {
        // The flag keeps the receiver from being registered twice or unregistered when absent; the
        // latter throws.
        if (!mAudioNoisyReceiverRegistered) {
            mContext.registerReceiver(mAudioNoisyReceiver, mAudioNoisyIntentFilter);
            mAudioNoisyReceiverRegistered = true;
        }
    }

    private void unregisterAudioNoisyReceiver() {
        if (mAudioNoisyReceiverRegistered) {
            mContext.unregisterReceiver(mAudioNoisyReceiver);
            mAudioNoisyReceiverRegistered = false;
        }
    }

    private void setupAudioEffect(boolean attach) {
        // Opens or closes an external effect control session for the current audio session id by
        // broadcast.
        if (attach) {
            Intent effectsIntent = new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION);
            effectsIntent.putExtra(
                    AudioEffect.EXTRA_AUDIO_SESSION,
                    mcpVars.audioSessionId);
            effectsIntent.putExtra(
                    AudioEffect.EXTRA_PACKAGE_NAME, mContext.getPackageName());
            mContext.sendBroadcast(effectsIntent);

        } else {
            Intent effectsIntent = new Intent(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
            effectsIntent.putExtra(
                    AudioEffect.EXTRA_AUDIO_SESSION,
                    mcpVars.audioSessionId);
            effectsIntent.putExtra(
                    AudioEffect.EXTRA_PACKAGE_NAME, mContext.getPackageName());
            mContext.sendBroadcast(effectsIntent);
        }
    }

    private void applyEQ() {

        String utils_tag = "afx:";

        // setEQ is cleared only after the built-in effects are applied. The DSP path and any
        // exception leave it set.
        if (mcpVars.setEQ) {

            if (mcpVars.DSPEnabled) {
                setupAudioEffect(true);
            } else {

                // The built-in effects path first closes any external effect control session for
                // this audio session.
                setupAudioEffect(false);
                Utils.l("setEqualiser");
                try {

                    Utils.l(utils_tag + "applyEQ");
                    if (((mcpVars) ((MusicService) mContext).getApplication()).mEqualizer != null) {
                        ((mcpVars) ((MusicService) mContext).getApplication()).mEqualizer.setEnabled(mcpVars.EQEnabled);
                        if (!mcpVars.EQEnabled) {
                            ((mcpVars) ((MusicService) mContext).getApplication()).mEqualizer.release();
                            ((mcpVars) ((MusicService) mContext).getApplication()).mEqualizer = null;
                        }
                    }
                    if (((mcpVars) ((MusicService) mContext).getApplication()).mBassBoost != null) {
                        ((mcpVars) ((MusicService) mContext).getApplication()).mBassBoost.setEnabled(mcpVars.BassBoostEnabled);
                        if (!mcpVars.BassBoostEnabled) {
                            ((mcpVars) ((MusicService) mContext).getApplication()).mBassBoost.release();
                            ((mcpVars) ((MusicService) mContext).getApplication()).mBassBoost = null;
                        }
                    }


                    if (mcpVars.EQEnabled) {
                        Utils.l(utils_tag + "setEQ");


                        // Priority 0 on the player's session id; it is created only if none
                        // exists.
                        if (((mcpVars) ((MusicService) mContext).getApplication()).mEqualizer == null)
                            ((mcpVars) ((MusicService) mContext).getApplication()).mEqualizer = new Equalizer(0, mcpVars.audioSessionId);

                        // custom band levels are used when no valid preset is selected; the
                        // screen's list holds the saved custom presets ahead of the built-in ones
                        int custom = new JSONArray(mcpVars.getPrefsSettings(mContext).getString("EQPresets", "[]")).length();
                        if (((mcpVars.EQpresetPos == -1) || (mcpVars.EQpresetPos > 0 && mcpVars.EQpresetPos <= custom) || (
                                mcpVars.EQpresetPos - custom >
                                        ((mcpVars) ((MusicService) mContext).getApplication()).mEqualizer.getNumberOfPresets())) && mcpVars.EQcsv.length() > 0) {
                            // The CSV needs at least one parsable short per band. A short or bad
                            // list throws, the catch swallows it, and setEQ stays true.
                            String[] bands = mcpVars.EQcsv.split(",");
                            short n = ((mcpVars) ((MusicService) mContext).getApplication()).mEqualizer.getNumberOfBands();
                            for (short i = 0; i < n; i++) {
                                ((mcpVars) ((MusicService) mContext).getApplication()).mEqualizer.setBandLevel(i, Short.parseShort(bands[i]));
                            }
                        } else if (mcpVars.EQpresetPos > custom) {
                            short n = ((mcpVars) ((MusicService) mContext).getApplication()).mEqualizer.getNumberOfBands();
                            for (short i = 0; i < n; i++) {
                                ((mcpVars) ((MusicService) mContext).getApplication()).mEqualizer.setBandLevel(i, ((mcpVars) ((MusicService) mContext).getApplication()).mEqualizer.getBandLevel(i));
                            }
                            ((mcpVars) ((MusicService) mContext).getApplication()).mEqualizer.usePreset((short) (mcpVars.EQpresetPos - 1 - custom));
                        }
                        ((mcpVars) ((MusicService) mContext).getApplication()).mEqualizer.setEnabled(true);
                    }

                    if (mcpVars.BassBoostEnabled) {
                        Utils.l(utils_tag + "setBB");
                        if (((mcpVars) ((MusicService) mContext).getApplication()).mBassBoost == null)
                            ((mcpVars) ((MusicService) mContext).getApplication()).mBassBoost = new BassBoost(0, mcpVars.audioSessionId);

                        ((mcpVars) ((MusicService) mContext).getApplication()).mBassBoost.setEnabled(mcpVars.BassBoostEnabled);
                        ((mcpVars) ((MusicService) mContext).getApplication()).mBassBoost.setStrength(mcpVars.BassBoostValue);
                    }
                    mcpVars.setEQ = false;
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
            }
        }
    }

    class getRedirectAsync extends AsyncTask<String, Void, String> {


        @Override
        protected String doInBackground(String... strings) {
            String redirect_url = "";
            try {
                redirect_url = Utils.getRedirect(strings[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Falls back to the original URL when the lookup throws or returns an empty string.
            return (redirect_url.length() > 0) ? redirect_url : strings[0];
        }

        @Override
        protected void onPostExecute(String url) {
            // Runs on the main thread and configures the player reset in playStream.
            try {
                Log.i("URL", "Playback URL:" + url);

                Map<String, String> headers = new HashMap<>();

                headers.put("Content-Type", "audio/mpeg");
                headers.put("Accept-Ranges", "bytes");
                headers.put("Status", "206");
                headers.put("Cache-control", "no-cache");
                // Asks for the whole file as a byte range starting at 0.
                headers.put("Range", "bytes=0-");
                headers.put("Connection", "keep-alive");
                headers.put("User-Agent", "htappofficial");

                // Audio attributes exist from API 21. Below that the STREAM_MUSIC type set in
                // playStream applies.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mMediaPlayer.setAudioAttributes(
                            new AudioAttributes.Builder()
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .build()
                    );
                }

                mMediaPlayer.setDataSource(mContext, Uri.parse(url), headers);

                mMediaPlayer.prepareAsync();

                // If we are streaming from the internet, we want to hold a
                // Wifi lock, which prevents the Wifi radio from going to
                // sleep while the song is playing.
                mMediaPlayer.setWakeMode(mContext, PowerManager.PARTIAL_WAKE_LOCK);
                mWifiLock.acquire();
                if (!wakeLock.isHeld()) {
                    // The timeout is 120 × 60 × 1000 = 7,200,000 ms, longer than the 30 minutes on
                    // the proxy path.
                    wakeLock.acquire(120 * 60 * 1000L);  //acquire 120 min wake lock
                }

                if (mCallback != null) {
                    mCallback.onPlaybackStatusChanged(mState);
                }
            } catch (Exception e) {
                // As in playStream, a failure reaches the callback's onError.
                e.printStackTrace();
                if (mCallback != null) {
                    mCallback.onError(e.getMessage());
                }
            }
        }
    }


}
