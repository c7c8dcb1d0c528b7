/*
 * Holds process-wide playback state in static fields: track lists, the current position, index and
 * media id, and audio-effect flags. It saves the queue, play position, per-id play counts and the
 * chosen language to the default SharedPreferences. onCreate first runs initApp, which initialises
 * the user, loads the settings (possibly applying the saved locale) and loads the icon font. Only
 * then does it store the instance and start OneSignal. Media ids are resolved against mainResults
 * and then searchResults. The media cache proxy, Matomo tracker and Volley queue are each built
 * lazily on first use and then reused.
 */
package at.quatevo.android.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.LongSparseArray;

import at.quatevo.android.OSNotificationOpenedHandler;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.danikula.videocache.HttpProxyCacheServer;
import com.danikula.videocache.file.FileNameGenerator;
import com.onesignal.OneSignal;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.matomo.sdk.Matomo;
import org.matomo.sdk.Tracker;
import org.matomo.sdk.TrackerBuilder;

public class mcpVars extends Application {
    /**
     * Keyed by numeric track id; saveCurrentQueue looks entries up here, so a queued track with no
     * entry is dropped from the saved queue.
     */
    public static LongSparseArray<JSONObject> allJsonArray = new LongSparseArray<JSONObject>();
    /**
     * A CopyOnWriteArrayList, so loops in getMMCByMediaId iterate a snapshot while
     * addMMCtoMainResultsIfNeeded appends; searchResults is a plain ArrayList.
     */
    public static List<MediaMetadataCompat> mainResults = new CopyOnWriteArrayList<>();
    public static List<MediaMetadataCompat> searchResults = new ArrayList<>();
    public static long currentPosition = 0;
    public static int currentTrackIndex = 0;
    public static int currentTrackDuration = -1;
    /**
     * Ids appear as "genre|id", "genre/id" or a bare id; getUrlFromId overwrites this with any
     * non-null id it receives, and isCurrentTrack compares against it exactly.
     */
    public static String currentMediaId = "";
    public static int renderMode = 1;
    public static int audioSessionId = 0;
    public static boolean enableHttpCache = true;
    public static int EQpresetPos = 0;
    public static boolean DSPEnabled = false;
    public static boolean BassBoostEnabled = false;
    public static boolean enableMp3Cache = false;
    public static boolean enableDownload = true;
    public static short BassBoostValue = 0;
    public static boolean EQEnabled = false;
    public static String EQcsv = "";
    public static boolean setEQ = true;
    public static int EQSetPresetError = 0;
    public static float waveformScale = 1f;
    public static boolean enableAnimations = true;
    public static boolean forceReload = false;
    public static int repeatMode = PlaybackStateCompat.REPEAT_MODE_NONE;
    public static int shuffleMode=PlaybackStateCompat.SHUFFLE_MODE_NONE;
    public static final int SHUFFLE_MODE_NONE = 0;
    public static final int SHUFFLE_MODE_ALL = 1;

    public static int playback_mode = 0;

    public static boolean pauseOnStart=false;
    // Categorized caches for music track data:
    public static ConcurrentMap<String, List<MediaMetadataCompat>> mMusicListByGenre;
    public static String TAG="GLOBAL";
    public static Typeface miIcons;
    /**
     * Play counts per slash-style media id, loaded from the "charts" preference by getAppSettings
     * and written back by addMediaIdNotNeeded.
     */
    private static JSONObject topMediaIds = new JSONObject();

    private static HttpProxyCacheServer mediaCacheServer = null;
    /**
     * 1024*1024*300 = 314,572,800 bytes, computed in int (below Integer.MAX_VALUE) and then
     * widened to long.
     */
    private static long cacheSize = 1024*1024*300; // 300MB
    private RequestQueue mRequestQueue;
    private static HashMap<String, File> cachedMediaFiles;
	/**
	 * Set in onCreate only after initApp returns, so it is still null while initApp runs.
	 */
	static public mcpVars sInstance;
    public BassBoost mBassBoost;
    public Equalizer mEqualizer;

    /**
     * Order matters: the user is initialised before the settings are read, and the font is loaded
     * last from the app assets.
     */
    public void initApp(Context c){
        Luser.initUser(c);
        getAppSettings(c);
        miIcons = Typeface.createFromAsset(c.getAssets(), "fonts/MaterialIcons-Regular.ttf");
    }

    public static SharedPreferences getPrefsSettings(Context c)
    {
        return PreferenceManager.getDefaultSharedPreferences(c);
    }

	@Override
	public void onCreate() {
        initApp(getApplicationContext());
        sInstance = this;
        // Any exception from the push setup is only printed, so application start continues
        // without notifications.
        try {
            // Online Push Notifications
            // OneSignal Initialization
            OneSignal.startInit(this)
                    .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                    .setNotificationOpenedHandler(new OSNotificationOpenedHandler())
                    .disableGmsMissingPrompt(true) // don't prompt when Google Play services are missing
                    .unsubscribeWhenNotificationsAreDisabled(true)
                    .init();
        } catch (Exception e){
            e.printStackTrace();
        }
		super.onCreate();
	}

    public static void addMMCtoMainResultsIfNeeded(MediaMetadataCompat mmc){
        // contains() keeps the same element from being added twice; a null list leaves nothing to
        // add to.
        if (mainResults !=null && !mainResults.contains(mmc)){
            mainResults.add(mmc);
        }

    }

    /**
     * Tries matches from strict to loose. First, mainResults entries whose "genre|id" or
     * "genre/id" ends the given id, or whose id equals it. Next, searchResults entries that equal
     * those forms exactly. Last, either list matched on the id after any "|" or "/". The first
     * match in list order wins.
     */
    public static MediaMetadataCompat getMMCByMediaId(String mediaId){
        try {
            if (mainResults != null) {
                for (MediaMetadataCompat m : mainResults) {
                    // Example: "rock|42" matches a mainResults entry with genre "rock" and id
                    // "42"; being endsWith, "hardrock|42" matches it too.
                    if (mediaId.endsWith(m.getString(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_GENRE) + "|" + m.getDescription().getMediaId()) ||
                            mediaId.endsWith(m.getString(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_GENRE) + "/" + m.getDescription().getMediaId()) ||
                            mediaId.equals(m.getDescription().getMediaId())
                            ) {
                        return m;
                    }
                }
            }
            if (searchResults != null) {
                for (MediaMetadataCompat m : searchResults) {
                    if (mediaId.equals(m.getString(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_GENRE) + "|" + m.getDescription().getMediaId()) ||
                            mediaId.equals(m.getString(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_GENRE) + "/" + m.getDescription().getMediaId()) ||
                            mediaId.equals(m.getDescription().getMediaId())
                            ) {
                        return m;
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        // Genre-agnostic fallback: "pop/42" returns the first entry with id "42", whatever its
        // genre.
        if (mainResults != null){
            for (MediaMetadataCompat m: mainResults){
                if (mediaId.endsWith("|" + m.getDescription().getMediaId()) ||
                        mediaId.endsWith("/" + m.getDescription().getMediaId())){
                    return m;
                };
            }
        }
        if (searchResults != null){
            for (MediaMetadataCompat m: searchResults){
                if (mediaId.endsWith("|" + m.getDescription().getMediaId()) ||
                        mediaId.endsWith("/" + m.getDescription().getMediaId())){
                    return m;
                };
            }
        }
        // Null when no list holds a matching entry.
        return null;
    }

    public static void getAppSettings(Context c){
        SharedPreferences settings =getPrefsSettings(c);

        // Only a non-empty saved language is applied; setLocale then stores the same value again.
        if (settings.getString("Language","").length()>0) {
            setLocale(c, settings.getString("Language",""));
        }
        try {
            // A missing "charts" key yields an empty object; if parsing fails, topMediaIds keeps
            // its previous value.
            topMediaIds = new JSONObject(settings.getString("charts", "{}"));
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void addMediaIdNotNeeded(Context c, String mediaId){
        // Only "genre/id" style ids are counted; "rock|42" and bare "42" are ignored.
        if (!mediaId.contains("/")){
            return;
        }
        SharedPreferences settings =getPrefsSettings(c);
        SharedPreferences.Editor ed = settings.edit();
        // optInt returns 0 for a new key. The first call for "rock/42" stores 1 and the second
        // stores 2, and the whole map is rewritten to "charts" each time.
        int number = topMediaIds.optInt(mediaId, 0);
        number++;
        try {
            topMediaIds.put(mediaId, number);
        } catch (Exception e){
            e.printStackTrace();
        }
        ed.putString("charts", topMediaIds.toString());
        ed.apply();
    }

    /**
     * A null id keeps the current one. A "|" id or an id without "/" first tries the matching
     * metadata's permalink and tpermalink. Otherwise it falls back to a query URL.
     */
    private static String getUrlFromId(String id){
        if (id!=null){
            currentMediaId = id;
        }
        if (currentMediaId.contains("|") || !currentMediaId.contains("/")) {
            // we have old id, or ID from search
            MediaMetadataCompat mediaCompat = mcpVars.getMMCByMediaId(currentMediaId);
            if (mediaCompat != null) {
                return Sc.htHost +
                        "/" + mediaCompat.getString("permalink") + "/" +
                        mediaCompat.getString("tpermalink");
            }
        }
        // "rock|42" gives "/?id=42", while "rock/42" or an unmatched bare "42" gives "/?path="
        // plus the whole id. The "|" is escaped because split takes a regex.
        return Sc.htHost +
                        "/?" + (currentMediaId.contains("|") ? "id=" + currentMediaId.split("\\|")[1] : "path=" + currentMediaId);

    }

    /**
     * position and index are only logged here; saveState persists them.
     */
    public static void saveCurrentQueue(Context c, List<MediaSessionCompat.QueueItem> queue, long position, int index){
        SharedPreferences settings = getPrefsSettings(c);
        SharedPreferences.Editor ed = settings.edit();
        Utils.l("SAVE CURRRENT QUEUE:"+position+":"+index);
        // save mediaQueue for restoring current state, when restarting player
        JSONArray jq = new JSONArray();
        String mediaId = "";
        for (int i=0; i<queue.size(); i++){
            mediaId = queue.get(i).getDescription().getMediaId();
            // Strips the genre prefix, so "rock|42" becomes the key 42. Ids with "/" or
            // non-numeric ids throw inside the try and the item is skipped silently.
            if (mediaId.contains("|")){
                mediaId = mediaId.split("\\|")[1];
            }
            try {
                JSONObject qelement = allJsonArray.get(Long.parseLong(mediaId));
                if (qelement != null) {
                    jq.put(qelement);
                }
            } catch (Exception e){

            }

        }
        // Replaces the whole saved queue; apply() writes asynchronously.
        ed.putString("currentTracks",jq.toString());
        ed.apply();
    }

    /**
     * Updates the static currentPosition as well as the stored copy, so in-memory and saved state
     * agree.
     */
    public static void saveState(Context c, long currentPositionLocal, int index){
        SharedPreferences settings = getPrefsSettings(c);
        SharedPreferences.Editor ed = settings.edit();
        Utils.l("SAVE CURRRENT STATE:"+currentPositionLocal+":"+index);
        mcpVars.currentPosition=currentPositionLocal; // save state
        ed.putLong("currentPosition",currentPosition);
        ed.putInt(ScConst.currentTrackIndex, index);
        ed.apply();
    }

    public static List<MediaMetadataCompat> loadCurrentQueue(Context c){
        SharedPreferences settings = getPrefsSettings(c);
        List<MediaMetadataCompat> ml = new ArrayList<>();
        try {
            // A missing key gives "[]" and an empty list. A JSON error stops the loop, so entries
            // built before the error are still returned.
            JSONArray qarray = new JSONArray(settings.getString("currentTracks","[]"));
            for (int i=0; i<qarray.length(); i++ ){
                // Each track is rebuilt with the source name "currentTracks", its index and the
                // total count, e.g. 0 of 3.
                ml.add(MediaHelper.buildFromJSON(qarray.getJSONObject(i), "currentTracks", i, qarray.length()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ml;
    }

    /**
     * Saves lang before the empty check, so an empty string clears the stored language without
     * touching the configuration.
     */
    private static void setLocale(Context c, String lang) {
        SharedPreferences settings=getPrefsSettings(c);
        SharedPreferences.Editor ed = settings.edit();
        ed.putString("Language", lang);
        ed.apply();
        if (lang.length() == 0){
            return;
        }
        Resources res = c.getResources();
// Change locale settings in the app.
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = new Locale(lang);
        res.updateConfiguration(conf, dm);
        c.getResources().updateConfiguration(conf, dm);
    }

    /**
     * Unlike setLocale, an empty lang returns before saving, so the stored language is left as is.
     */
    public static void setLocale2(Context c, String lang) {
        if (lang.length() == 0){
            return;
        }
        SharedPreferences settings=getPrefsSettings(c);
        SharedPreferences.Editor ed = settings.edit();
        ed.putString("Language", lang);
        ed.apply();

        Resources res = c.getResources();
// Change locale settings in the app.
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        // Setting Configuration.locale and calling updateConfiguration makes later resource
        // lookups use the new language.
        conf.locale = new Locale(lang);
        res.updateConfiguration(conf, dm);
        c.getResources().updateConfiguration(conf, dm);
    }

    /**
     * Built on first call and reused afterwards, whatever Context later calls pass. It caps the
     * cache at 300MB and a single file.
     */
    public static HttpProxyCacheServer getProxy(Context c) {
        if (mediaCacheServer == null){
            mediaCacheServer = new HttpProxyCacheServer.Builder(c.getApplicationContext())
                    .maxCacheSize(cacheSize)
                    .fileNameGenerator(new MediaFilenameNameGenerator())
                    .maxCacheFilesCount(1)
                    .cacheDirectory(getCacheFolder(c))
                    .build();
        }
        return mediaCacheServer;
    }

    public static File getCacheFolder(Context c){
        return StorageUtils.getIndividualCacheDirectory(c);
    }

    public static String getCacheRoot(Context c){
        // Drops the "/audio-cache" segment from the cache directory path to get its parent.
        return StorageUtils.getIndividualCacheDirectory(c).toString().replace("/audio-cache","");
    }

    public static boolean isCurrentTrack(MediaMetadataCompat mmc){
        // Exact comparison, so a stored "rock|42" does not match metadata whose id is "42".
        return mmc.getDescription().getMediaId().equals(mcpVars.currentMediaId);
    }

    ///////////////////////////////////////////////////////////////////////
    //////// Methods for our proxy
    //////////////////

    public static class MediaFilenameNameGenerator implements FileNameGenerator {
        @Override
        public String generate(String url) {
            // Names cache files after the "id" query parameter: "...?id=42" is stored as "42.mp3".
            Uri uri = Uri.parse(url);
            String mediaId = uri.getQueryParameter("id");
            return mediaId + ".mp3"; // cache file is named after the track id with an mp3 extension
        }
    }

    /**
     * synchronized, so concurrent first calls still build only one tracker, from
     * ScConst.matomoSetup.
     */
    public synchronized Tracker getTracker() {
        if (mMatomoTracker != null) {
            return mMatomoTracker;
        }
        mMatomoTracker = TrackerBuilder
                .createDefault(ScConst.matomoSetup, 4)
                .build(Matomo.getInstance(this));
        return mMatomoTracker;
    }

    private Tracker mMatomoTracker;
    public RequestQueue getRequestQueue() {
        // Created lazily with the application context; unlike getTracker, this method is not
        // synchronized.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return mRequestQueue;
    }
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }
    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        getRequestQueue().add(req);
    }
    /**
     * Does nothing if no request has created the queue yet.
     */
    public void cancelPendingRequests(Object tag) {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

}
