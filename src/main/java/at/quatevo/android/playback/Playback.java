package at.quatevo.android.playback;

import android.support.v4.media.session.MediaSessionCompat;

/**
 * What the service needs from a player (LocalPlayback plays on the device).
 */
public interface Playback {
    void start();

    void stop(boolean notifyListeners);

    boolean isConnected();

    int getState();

    void setState(int state);

    boolean isPlaying();

    long getCurrentStreamPosition();

    void setCurrentStreamPosition(int pos);

    void updateLastKnownStreamPosition();

    void play(MediaSessionCompat.QueueItem item);

    void pause();

    void seekTo(long position);

    void setCallback(Callback callback);

    String getCurrentMediaId();

    void setCurrentMediaId(String mediaId);

    interface Callback {
        /**
         * @param state one of the PlaybackStateCompat.STATE_* values
         */
        void onPlaybackStatusChanged(int state);

        void onError(String error);

        void onCompletion();
    }
}
