package at.quatevo.android;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import androidx.media.MediaBrowserServiceCompat;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * The device's parts that Robolectric leaves to the test.
 * <p>
 * Its MediaPlayer plays nothing and has to be told each data source's length: {@link #mediaPlayer(int)}.
 * <p>
 * It has no media session service, so a MediaController's commands never reach the session and
 * the session's metadata and queue never reach its controllers. Session, Controller and Controls
 * do that service's part for the device's one session (the app has one, MusicService's);
 * robolectric.properties applies them to every test.
 */
public class Device {
    /** Every data source has the given length (the stand-in API's streams are one second long) and is ready at once. */
    static void mediaPlayer(int lengthMs) {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(lengthMs, 0));
    }

    /** Runs the main looper, with short real waits for network threads, until done holds. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Creates MusicService and lets MediaBrowserCompat bind to it, as the system does. Keep it in a
     * field: the binder holds the service weakly.
     */
    static MusicService musicService(Application app) {
        // Robolectric runs no resetter of the shadows robolectric.properties names: the last
        // test's controllers would still be told of this test's session
        Session.reset();
        Controller.reset();
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        return service;
    }

    /** Keeps what the session publishes and tells the controllers' callbacks, as the system does. */
    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        static MediaSession current;
        static PlaybackState state;
        static MediaMetadata metadata;
        static List<MediaSession.QueueItem> queue;

        @RealObject
        private MediaSession session;

        @Resetter
        public static void reset() {
            ShadowMediaSession.reset();
            current = null;
            state = null;
            metadata = null;
            queue = null;
        }

        @Override
        @Implementation
        protected void __constructor__(Context context, String tag) {
            super.__constructor__(context, tag);
            current = session;
        }

        @Implementation
        protected void setPlaybackState(PlaybackState playbackState) {
            state = playbackState;
            for (MediaController.Callback callback : Controller.callbacks()) {
                post(() -> callback.onPlaybackStateChanged(playbackState));
            }
        }

        @Implementation
        protected void setMetadata(MediaMetadata mediaMetadata) {
            metadata = mediaMetadata;
            for (MediaController.Callback callback : Controller.callbacks()) {
                post(() -> callback.onMetadataChanged(mediaMetadata));
            }
        }

        @Implementation
        protected void setQueue(List<MediaSession.QueueItem> items) {
            queue = items == null ? null : new ArrayList<>(items);
            for (MediaController.Callback callback : Controller.callbacks()) {
                post(() -> callback.onQueueChanged(queue));
            }
        }

        private static void post(Runnable runnable) {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /** A controller reads what the session published. */
    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        private static final List<Controller> controllers = new ArrayList<>();

        @Resetter
        public static void reset() {
            controllers.clear();
        }

        static List<MediaController.Callback> callbacks() {
            List<MediaController.Callback> all = new ArrayList<>();
            for (Controller controller : controllers) {
                all.addAll(controller.getCallbacks());
            }
            return all;
        }

        @Override
        @Implementation
        protected void __constructor__(Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            controllers.add(this);
        }

        @Override
        @Implementation
        protected PlaybackState getPlaybackState() {
            return Session.state;
        }

        @Override
        @Implementation
        protected MediaMetadata getMetadata() {
            return Session.metadata;
        }

        @Implementation
        protected List<MediaSession.QueueItem> getQueue() {
            return Session.queue;
        }
    }

    /** A controller's commands reach the session's callback, on the session's handler. */
    @Implements(MediaController.TransportControls.class)
    public static class Controls {
        private static void dispatch(String method, ClassParameter<?>... args) {
            ClassParameter<?>[] all = new ClassParameter<?>[args.length + 1];
            all[0] = ClassParameter.from(MediaSessionManager.RemoteUserInfo.class,
                    new MediaSessionManager.RemoteUserInfo("at.quatevo.android", Process.myPid(), Process.myUid()));
            System.arraycopy(args, 0, all, 1, args.length);
            ReflectionHelpers.callInstanceMethod(Session.current, method, all);
        }

        @Implementation
        protected void play() {
            dispatch("dispatchPlay");
        }

        @Implementation
        protected void pause() {
            dispatch("dispatchPause");
        }

        @Implementation
        protected void stop() {
            dispatch("dispatchStop");
        }

        @Implementation
        protected void seekTo(long position) {
            dispatch("dispatchSeekTo", ClassParameter.from(long.class, position));
        }

        @Implementation
        protected void skipToNext() {
            dispatch("dispatchNext");
        }

        @Implementation
        protected void skipToPrevious() {
            dispatch("dispatchPrevious");
        }

        @Implementation
        protected void skipToQueueItem(long id) {
            dispatch("dispatchSkipToItem", ClassParameter.from(long.class, id));
        }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            dispatch("dispatchPlayFromMediaId", ClassParameter.from(String.class, mediaId), ClassParameter.from(Bundle.class, extras));
        }

        @Implementation
        protected void prepareFromMediaId(String mediaId, Bundle extras) {
            dispatch("dispatchPrepareFromMediaId", ClassParameter.from(String.class, mediaId), ClassParameter.from(Bundle.class, extras));
        }

        @Implementation
        protected void playFromSearch(String query, Bundle extras) {
            dispatch("dispatchPlayFromSearch", ClassParameter.from(String.class, query), ClassParameter.from(Bundle.class, extras));
        }

        @Implementation
        protected void sendCustomAction(String action, Bundle args) {
            dispatch("dispatchCustomAction", ClassParameter.from(String.class, action), ClassParameter.from(Bundle.class, args));
        }
    }
}
