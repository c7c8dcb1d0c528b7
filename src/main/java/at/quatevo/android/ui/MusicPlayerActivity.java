/*
 * Hosts the phone music browser. On creation it applies the saved language, reads the saved play
 * position and track index, and builds the root pair. It then sends the launching intent to a
 * MediaBrowserFragment kept in the container under one fixed tag: a voice search, a text search, a
 * user link, or the root. Once the media controller connects, it plays any pending voice search,
 * loads and prepares the saved queue if the session has none, and tells the fragment. The genre
 * and duration dialogs change that fragment's filters. For a logged-in user it refreshes the
 * profile and reports the OneSignal id to the backend.
 */
package at.quatevo.android.ui;

import android.animation.Animator;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.appcompat.app.AppCompatDelegate;

import at.quatevo.android.R;
import at.quatevo.android.ui.tv.EqActivity;
import at.quatevo.android.ui.tv.LoginActivity;
import at.quatevo.android.utils.Luser;
import at.quatevo.android.utils.Sc;
import at.quatevo.android.utils.ScConst;
import at.quatevo.android.utils.Utils;
import at.quatevo.android.utils.mcpVars;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.navigation.NavigationView;
import com.onesignal.OSSubscriptionObserver;
import com.onesignal.OSSubscriptionStateChanges;
import com.onesignal.OneSignal;

import de.cketti.library.changelog.ChangeLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main activity for the music player.
 */
public class MusicPlayerActivity extends BaseActivity
        implements MediaBrowserFragment.MediaFragmentListener, OSSubscriptionObserver {

    /**
     * Read by startFullScreenActivityIfNeeded; when true, the launching intent opens the
     * full-screen player.
     */
    public static final String EXTRA_START_FULLSCREEN =
            "at.quatevo.android.EXTRA_START_FULLSCREEN";
    /**
     * Key under which a parcelable media description is passed on unchanged to
     * FullScreenPlayerActivity.
     */
    public static final String EXTRA_CURRENT_MEDIA_DESCRIPTION =
            "at.quatevo.android.CURRENT_MEDIA_DESCRIPTION";
    /**
     * The only tag used to add or find the browse fragment, so getBrowseFragment returns whichever
     * fragment the last replace put in the container.
     */
    private static final String FRAGMENT_TAG = "uamp_list_container";
    /**
     * Written in onSaveInstanceState only when a browse fragment exists.
     */
    private static final String SAVED_MEDIA_ID = "at.quatevo.android.MEDIA_ID";
    JSONArray arrayGenres;
    /**
     * Root media id and title; null until initRoot runs, and reset to null after a login-related
     * result.
     */
    Pair<String, String> root = null;
    /**
     * Extras of a play-from-search intent, held until onMediaControllerConnected uses them once
     * and clears them.
     */
    Bundle mVoiceSearchParams;

    static {
        // Lets vector drawables be loaded from resources through the compat library on older
        // platforms.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.l("Activity onCreate");
        SharedPreferences sp = mcpVars.getPrefsSettings(this);
        // Missing preference yields the empty string, which is passed to setLocale as is; this
        // happens before setContentView.
        String currentLanguage = sp.getString("Language", "");
        setLocale(currentLanguage, false);

        setContentView(R.layout.activity_player);
        // Loads the saved position and track index into mcpVars before the queue can be restored
        // in onMediaControllerConnected.
        initSettings();

        // Must run before initializeFromParams, which reads root.first and root.second when no
        // browse fragment exists yet.
        initRoot();
        initializeToolbar();
        initializeFromParams(savedInstanceState, getIntent());
        // Only on a fresh start, so a recreation from saved state does not launch the full-screen
        // player again.
        if (savedInstanceState == null) {
            startFullScreenActivityIfNeeded(getIntent());
        }
        initCalendar calendarInit = new initCalendar();
        calendarInit.execute();
        try {
            // Shows the change log dialog only on the first run ever; any exception is printed so
            // it cannot abort onCreate.
            ChangeLog cl = new ChangeLog(this);
            if (cl.isFirstRunEver()) {
                cl.getLogDialog().show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        loadUserInfo();

    }

    /**
     * Does nothing unless logged in. It subscribes to OneSignal changes and posts the current
     * OneSignal user id at once. Then it fetches the profile for the stored permalink; the reply
     * replaces Luser.user, is saved through Luser.setUser, and refreshes the navigation header.
     */
    private void loadUserInfo() {
        if (Luser.isLoggedIn()) {
            OneSignal.addSubscriptionObserver(this);
            registerOneSignalOnQuateVo(OneSignal.getPermissionSubscriptionState().getSubscriptionStatus().getUserId());
            String permalink = Luser.user.optString("permalink");
            Utils.l(permalink);
            JsonObjectRequest getUserInfo = new JsonObjectRequest(Request.Method.GET, Sc.getUserInfoUrl(permalink), null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Utils.l(response);
                    try {
                        // The fetched profile replaces Luser.user, so the current key and secret
                        // are copied onto it first. Later authenticated calls, such as
                        // registerOneSignalOnQuateVo, read them from Luser.user.
                        response.put("key", Luser.user.optString("key"));
                        response.put("secret", Luser.user.optString("secret"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Luser.user = response;
                    Luser.setUser(Luser.token, Luser.user, MusicPlayerActivity.this);
                    NavigationView navigation = (NavigationView) findViewById(R.id.nav_view);

                    setUserDetails(navigation);
                }
            }, null);
            mcpVars.sInstance.addToRequestQueue(getUserInfo);
        }
    }

    /**
     * Reads from the default shared preferences. A missing key yields 0. If the stored index has
     * another type, getInt throws, and the catch leaves mcpVars.currentTrackIndex unchanged.
     */
    private void initSettings() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        mcpVars.currentPosition = sp.getLong("currentPosition", 0);
        try {
            mcpVars.currentTrackIndex = sp.getInt(ScConst.currentTrackIndex, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Utils.l("InitPlaylist:" + mcpVars.currentPosition +":"+mcpVars.currentTrackIndex);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Null when no browse fragment exists, in which case nothing is stored.
        String mediaId = getMediaId();
        if (mediaId != null) {
            outState.putString(SAVED_MEDIA_ID, mediaId);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * The login, logout and refresh items all open LoginActivity with request code 11000, which
     * makes onActivityResult reset root and recreate the activity. "login" is matched on the
     * item's id; the other two are matched on the description's id.
     */
    @Override
    public void onMediaItemSelected(MediaBrowserCompat.MediaItem item) {
        if ("login".equals(item.getMediaId())) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivityForResult(intent, 11000);
        } else if ("logout".equals(item.getDescription().getMediaId())) {

            Intent intent = new Intent(this, LoginActivity.class);

            intent.putExtra("logout", true);
            startActivityForResult(intent, 11000);

        } else if ("refresh".equals(item.getDescription().getMediaId())) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("refresh", true);
            startActivityForResult(intent, 11000);
        } else if (item.isPlayable()) {
            MediaControllerCompat.getMediaController(this).getTransportControls()
                    .playFromMediaId(item.getMediaId(), null);
            // Clears the flag that loadPlaylistAsync sets when it only prepares a track, so a
            // track the user picked plays.
            mcpVars.pauseOnStart = false;
            Intent intent = new Intent(this, FullScreenPlayerActivity.class);
            // SINGLE_TOP reuses a full-screen player already on top instead of stacking a second
            // one.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);

        } else if (item.isBrowsable()) {
            // Browsable items open a new fragment titled with the item's description title.
            navigateToBrowser(item.getMediaId(), item.getDescription().getTitle().toString());
        } else {
            Utils.l(
                    "Ignoring MediaItem that is neither browsable nor playable: ",
                    "mediaId=", item.getMediaId());
        }
    }

    @Override
    public void setToolbarTitle(CharSequence title) {
        // A null title becomes the empty string.
        if (title == null) {
            title = "";
        }
        setTitle(title);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Routes a new intent the same way as onCreate, without saved state, and always checks the
        // full-screen extra.
        initializeFromParams(null, intent);
        startFullScreenActivityIfNeeded(intent);
    }

    private void startFullScreenActivityIfNeeded(Intent intent) {
        if (intent != null && intent.getBooleanExtra(EXTRA_START_FULLSCREEN, false)) {
            // SINGLE_TOP with CLEAR_TOP brings back an existing full-screen player and drops
            // activities above it.
            Intent fullScreenIntent = new Intent(this, FullScreenPlayerActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra(EXTRA_CURRENT_MEDIA_DESCRIPTION,
                            (Parcelable) intent.getParcelableExtra(EXTRA_CURRENT_MEDIA_DESCRIPTION));
            startActivity(fullScreenIntent);
        }
    }

    /**
     * Order of checks: a play-from-search intent stores its extras first. Any search intent,
     * whether ACTION_SEARCH or play-from-search, then browses "tracks/" plus the query; for
     * example, query "jazz" opens "tracks/jazz" titled "search: jazz". An "id" extra opens that id
     * with its "title" extra. Otherwise the root is opened only when no browse fragment exists, so
     * a restored fragment is left in place.
     */
    protected void initializeFromParams(Bundle savedInstanceState, Intent intent) {
        String mediaId = null;
        // check if we were started from a "Play XYZ" voice search. If so, we save the extras
        // (which contain the query details) in a parameter, so we can reuse it later, when the
        // MediaSession is connected.
        if (intent.getAction() != null
                && intent.getAction().equals(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH)) {
            mVoiceSearchParams = intent.getExtras();
            Utils.l("Starting from voice search query=",
                    mVoiceSearchParams.getString(SearchManager.QUERY));
        } else {
            if (savedInstanceState != null) {
                mediaId = savedInstanceState.getString(SAVED_MEDIA_ID);
            }
        }

        if (Intent.ACTION_SEARCH.equals(intent.getAction()) || MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            navigateToBrowser("tracks/" + query, "search: " + query);
            return;
        } else if (
            //check if a user link was clicked
                intent.hasExtra("id")) {
            setTitle("");
            navigateToBrowser(intent.getStringExtra("id"), intent.getStringExtra("title"));
            return;
        } else if (getBrowseFragment() == null) {

            mediaId = root.first;
            navigateToBrowser(mediaId, root.second);
        }
    }

    /**
     * Does nothing when the current fragment already shows the same media id. Otherwise it swaps
     * in a new fragment with slide animations under FRAGMENT_TAG.
     */
    public void navigateToBrowser(String mediaId, String title) {
        MediaBrowserFragment fragment = getBrowseFragment();
        if (fragment == null || !TextUtils.equals(fragment.getMediaId(), mediaId)) {
            fragment = new MediaBrowserFragment();
            fragment.setMediaId(mediaId, title);

            FragmentTransaction transaction = getFragmentManager().beginTransaction();


            transaction.setCustomAnimations(R.animator.slide_in_from_right,
                    R.animator.slide_out_to_left,
                    R.animator.slide_in_from_left,
                    R.animator.slide_out_to_right);

            transaction.replace(R.id.container, fragment,
                    FRAGMENT_TAG);
            // If this is not the top level media (root), we add it to the fragment back stack,
            // so that actionbar toggle and Back will work appropriately:
            if (mediaId != root.first && !((mediaId.startsWith("user/") && mediaId.split("/").length == 3) || mediaId.contains("/set/")) || mediaId != null && !mediaId.startsWith("tracks/") && getFragmentManager().getBackStackEntryCount() > 0) {
                transaction.addToBackStack(null);
                // a fragment was just added to the back stack, so the (<-) should take us back
                animateToBackArrow();
            }
            transaction.commit();
        }


    }

    /**
     * Returns null when no browse fragment is attached, and so does getActionBarTitle below.
     */
    public String getMediaId() {
        MediaBrowserFragment fragment = getBrowseFragment();
        if (fragment == null) {
            return null;
        }
        return fragment.getMediaId();
    }

    public String getActionBarTitle() {
        MediaBrowserFragment fragment = getBrowseFragment();
        if (fragment == null) {
            return null;
        }
        return fragment.getTitle();
    }

    private MediaBrowserFragment getBrowseFragment() {
        return (MediaBrowserFragment) getFragmentManager().findFragmentByTag(
                FRAGMENT_TAG);
    }

    @Override
    protected void onMediaControllerConnected() {
        // The voice query is played once and the field cleared, so a later reconnection does not
        // repeat it.
        if (mVoiceSearchParams != null) {

            String query = mVoiceSearchParams.getString(SearchManager.QUERY);

            MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(this);
            mediaController.getTransportControls()
                    .playFromSearch(query, mVoiceSearchParams);
            mVoiceSearchParams = null;

        }
        List<MediaSessionCompat.QueueItem> queueItems = MediaControllerCompat.getMediaController(this).getQueue();
        // Restores the saved queue only when the session has no queue, so an already running queue
        // is kept.
        if (queueItems == null || queueItems.size() == 0) {
            loadCurrentQueue();
        }
        // The fragment is notified after the queue work so it can query the connected controller.
        if (getBrowseFragment() != null) {
            getBrowseFragment().onConnected();
        }
    }

    private void loadCurrentQueue() {

        loadPlaylistAsync task = new loadPlaylistAsync();
        task.execute();
    }

    /**
     * Every result, whatever its request code, recreates the activity, so onCreate runs again,
     * including loadUserInfo. For the LoginActivity code 11000 the root pair is first dropped and
     * rebuilt.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent i) {
        super.onActivityResult(requestCode, resultCode, i);
        if (requestCode == 11000) {
            root = null;
        }
        initRoot();
        recreate();
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.l("resume");
    }

    @Override
    protected void showGenresDialog() {
        // Filled in the response callback: "All" first, then each non-empty genre name.
        final List<String> items = new ArrayList<>();
        // The genres the dialog lists after "All": list position i shows entry i - 1.
        final JSONArray shown = new JSONArray();
        arrayGenres = null;
        // Fetches the genre list. The dialog opens only when the reply arrives; if parsing fails
        // partway, it opens with the entries collected so far.
        String url = Sc.getAuthUrl(Sc.getGenresUrl());
        JsonArrayRequest get = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                try {
                    items.add("All");
                    for (int i = 0; i < response.length(); i++) {
                        if (response.getJSONObject(i).getString("name").length() > 0) {
                            items.add(response.getJSONObject(i).getString("name"));
                            shown.put(response.getJSONObject(i));
                        }
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
                showDialogWithGenres(shown, items);
            }
        }, null);
        mcpVars.sInstance.addToRequestQueue(get);

    }

    /**
     * Preselection: with genreFilter equal to the id at shown index 2, currentGenreIndex becomes
     * 3. An empty filter or an id not in the list keeps 0, which is "All". A choice of 0 clears
     * the filter and any other choice i uses entry i - 1. The fragment then refreshes and the
     * dialog closes.
     */
    private void showDialogWithGenres(final JSONArray arrayGenres, final List<String> list) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);


        int currentGenreIndex = 0;

        if (getBrowseFragment().genreFilter.length() > 0) {
            for (int i = 0; i < arrayGenres.length(); i++) {

                if (arrayGenres.optJSONObject(i).optString("id").equals(getBrowseFragment().genreFilter)) {
                    currentGenreIndex = i + 1;
                }
            }
        }
        builder.setTitle(R.string.genre)
                .setSingleChoiceItems(list.toArray(new String[list.size()]), currentGenreIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        if (i == 0) {
                            getBrowseFragment().setGenreFilter("");

                        } else {
                            getBrowseFragment().setGenreFilter(arrayGenres.optJSONObject(i - 1).optString("id"));

                        }
                        getBrowseFragment().refreshDataWithRefreshing();
                        dialogInterface.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void showDurationDialog() {
        // Labels and the filter values below must stay aligned by index.
        final String[] items = new String[]{"All", "5-15 minutes", "15 minutes", "30 minutes", "60 minutes", "90 minutes"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);


        int currentGenreIndex = 0;

        // Maps the stored filter back to a list position: "10" selects "5-15 minutes", "15"
        // through "90" select their own labels, and any other value selects "All".
        if (getBrowseFragment().durationFilter.equals("10"))
            currentGenreIndex = 1;
        else if (getBrowseFragment().durationFilter.equals("15")) {
            currentGenreIndex = 2;
        } else if (getBrowseFragment().durationFilter.equals("30")) {
            currentGenreIndex = 3;
        } else if (getBrowseFragment().durationFilter.equals("60")) {
            currentGenreIndex = 4;
        } else if (getBrowseFragment().durationFilter.equals("90")) {
            currentGenreIndex = 5;

        }
        builder.setTitle(R.string.duration)
                .setSingleChoiceItems(items, currentGenreIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // 0 clears the filter and 1 stores "10". Any later position stores the
                        // first word of its label, for example "30 minutes" gives "30".
                        if (i == 0)
                            getBrowseFragment().setDurationFilter("");
                        else if (i == 1)
                            getBrowseFragment().setDurationFilter("10");
                        else {
                            String value = items[i].split(" ")[0];
                            getBrowseFragment().setDurationFilter(value);
                        }
                        getBrowseFragment().refreshDataWithRefreshing();
                        dialogInterface.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Large and xlarge screens give 4 in landscape and 3 otherwise; smaller screens give 2 in
     * landscape and 3 otherwise.
     */
    public int getDefaultRenderMode() {
        if (((getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_LARGE)
                || ((getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_XLARGE)) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                return 4;
            else
                return 3;
        }
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            return 2;
        else
            return 3;
    }

    private void revealView(final View myView, final int cx, final int cy) {
// get the final radius for the clipping circle
        float finalRadius = (float) Math.max(myView.getWidth(), myView.getHeight());
        Animator anim =
                ViewAnimationUtils.createCircularReveal(myView, cx, cy, 0, finalRadius);
        anim.setDuration(700);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.setStartDelay(500);
        anim.start();
        // 515 ms is just after the 500 ms start delay, so the view becomes visible only once the
        // reveal has begun. The Handler posts to the looper of the calling thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                myView.setVisibility(View.VISIBLE);
            }
        }, 505 + 10);

    }

    /**
     * Starts playback of the id directly, without opening the full-screen player or touching
     * pauseOnStart.
     */
    public void playFromSearch(String mediaId) {
        MediaControllerCompat.getMediaController(this).getTransportControls()
                .playFromMediaId(mediaId, null);
    }

    public void showEq() {
        Intent i = new Intent(this, EqActivity.class);
        startActivity(i);

    }

    /**
     * Loads the saved queue off the main thread and appends it to mcpVars.mainResults. On the main
     * thread it then prepares the saved track without playing it.
     */
    private class loadPlaylistAsync extends AsyncTask<Void, List<MediaMetadataCompat>, List<MediaMetadataCompat>> {

        @Override
        protected List<MediaMetadataCompat> doInBackground(Void... voids) {
            Utils.l("LOAD CURRRENT QUEUE");
            List<MediaMetadataCompat> mediaItems = mcpVars.loadCurrentQueue(getApplicationContext());
            if (mediaItems != null) mcpVars.mainResults.addAll(mediaItems);
            return mediaItems;
        }

        @Override
        protected void onPostExecute(List<MediaMetadataCompat> mediaItems) {

            // The saved index must lie inside the list and point to a non-null entry; for example,
            // with 5 items an index of 5 prepares nothing.
            if (mediaItems != null && mediaItems.size() > mcpVars.currentTrackIndex && mediaItems.get(mcpVars.currentTrackIndex) != null) {
                // Set before prepareFromMediaId, so the restored track stays paused until the user
                // plays something.
                mcpVars.pauseOnStart = true;
                MediaControllerCompat.getMediaController(MusicPlayerActivity.this).getTransportControls()
                        .prepareFromMediaId(mediaItems.get(mcpVars.currentTrackIndex).getDescription().getMediaId(), null);
            }

            super.onPostExecute(mediaItems);
        }
    }

    /**
     * Builds the root pair lazily with a null title and returns the same pair until root is reset.
     */
    public Pair<String, String> initRoot() {

        if (root == null) {
            root = new Pair<>("__ROOT__", null);
        }
        return root;
    }

    @Override
    public void onOSSubscriptionChanged(OSSubscriptionStateChanges stateChanges) {

        // Posts the id only on a change from unsubscribed to subscribed, not on every state
        // change.
        if (!stateChanges.getFrom().getSubscribed() &&
                stateChanges.getTo().getSubscribed()) {
            registerOneSignalOnQuateVo(stateChanges.getTo().getUserId());
        }

        Log.i("Debug", "onOSPermissionChanged: " + stateChanges);
    }

    /**
     * Reads key and secret from Luser.user, so it runs only in the logged-in paths: loadUserInfo
     * and the observer that loadUserInfo adds. The same parameters go both into the query string
     * of the authenticated URL and, through getParams, into the POST body.
     */
    private void registerOneSignalOnQuateVo(String userId) {

        final Map<String, String> params = new HashMap<>();
        params.put("action", ScConst.save);
        params.put(ScConst.destination, ScConst.onesignal);
        params.put(ScConst.onesignalid, userId);
        params.put("key", Luser.user.optString("key"));
        params.put("secret", Luser.user.optString("secret"));

        String url = Sc.getAuthUrl(Sc.apiHost + "/user_ajax_options.php?" + Utils.hashMapToQuery(params));


        StringRequest post = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("onesignal", response);
            }
        }, null) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };

        mcpVars.sInstance.addToRequestQueue(post);

    }
    private class initCalendar extends AsyncTask<Void, Void, Void> {

        /**
         * Calls the relative-time formatter once on a background thread and discards the result.
         */
        @Override
        protected Void doInBackground(Void... voids) {

            // result unused; only initializes the relative time formatting
            DateUtils.getRelativeTimeSpanString(MusicPlayerActivity.this, Calendar.getInstance().getTime().getTime());
            return null;
        }
    }

}
