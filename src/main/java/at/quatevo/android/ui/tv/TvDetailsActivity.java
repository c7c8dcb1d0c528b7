/*
 * Shows details chosen from the launching intent: a data URI or an "id" extra reaches handleLink,
 * which fills TvDetailsFragment from cached metadata, loads the track in the background, or hands
 * a link without an id to ResolveUrlAsync. A MediaBrowserCompat for MusicService is connected in
 * onStart and disconnected in onStop. Once it connects, a media controller is attached to the
 * activity and browse() passes any recommended MediaMetadataCompat extra to the fragment. The
 * fragment reaches the browser through getMediaBrowser.
 */
package at.quatevo.android.ui.tv;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;

import at.quatevo.android.MusicService;
import at.quatevo.android.R;
import at.quatevo.android.utils.MediaHelper;
import at.quatevo.android.utils.Sc;
import at.quatevo.android.utils.Utils;
import at.quatevo.android.utils.mcpVars;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static at.quatevo.android.utils.Utils.l;

public class TvDetailsActivity extends FragmentActivity implements TvDetailsFragment.MediaFragmentListener {

    public static final String SHARED_ELEMENT_NAME = "hero";
    public static final String StationKey = "StationItem";
    public static final String RecommendKey = "MmcItem";//mmc is MediaMetaDataCompat
    public static final String NOTIFICATION_ID = "ID";
    private MediaBrowserCompat mMediaBrowser;
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tv_activity_details);
        // The browser is created here but only connected in onStart.
        mMediaBrowser = new MediaBrowserCompat(this,
                new ComponentName(this, MusicService.class), mConnectionCallback, null);
        // The launch intent goes through onNewIntent, so the first launch and later intents share
        // one path.
        onNewIntent(getIntent());
    }
    @Override
    protected void onDestroy(){
        super.onDestroy();
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                handleLink(uri, null);
            }else if (intent.hasExtra("id")){
                MediaMetadataCompat mmc = mcpVars.getMMCByMediaId(intent.getStringExtra("id"));
                handleLink(Uri.parse(Sc.htHost+"/?id="+intent.getStringExtra("id")), mmc);

            }
        }
    }

    private void handleLink(Uri linkToHandle, MediaMetadataCompat mmc) {
        // A URI without an id query parameter is treated as a URL to resolve.
        String id = linkToHandle.getQueryParameter("id");
        if (id != null) {
            // The layout must contain details_fragment, since the cast result is used without a
            // null check.
            TvDetailsFragment fragment = (TvDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.details_fragment);
            // Metadata passed in wins; otherwise it is looked up by id.
            MediaMetadataCompat data = (mmc != null) ? mmc :  mcpVars.getMMCByMediaId(id);
            if (data != null){ // already got information
                fragment.setDetailsTrack(data);
            } else { //first load
                // The loading state is cleared once a track has been built, or when the fetch
                // brought nothing.
                fragment.showLoading(true);
                loadTrackById(id, fragment);
            }
        } else {
            // The full link string is handed to the background resolver.
            new ResolveUrlAsync().execute(linkToHandle.toString());
        }
        l("linkToHandle:" + linkToHandle);
    }
    private void loadTrackById(String id, final TvDetailsFragment fragment) {
        new AsyncTask<Object, Object, JSONArray>() {
            @Override
            protected JSONArray doInBackground(Object[] params) {
                try {
                    // Any exception turns into a null result, which onPostExecute treats as an
                    // empty fetch and ends loading.
                    return Sc.getTracksByIds(id, false);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
            @Override
            protected void onPostExecute(JSONArray jsonArray) {
                if (jsonArray != null) {
                    try {
                        // Only the first object of the returned array is built into metadata.
                        MediaMetadataCompat data = MediaHelper.buildFromJSON(jsonArray.optJSONObject(0), "__URL__", 0,1);
                        fragment.setDetailsTrack(data);
                        fragment.showLoading(false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    fragment.showLoading(false);
                }
                super.onPostExecute(jsonArray);
            }
        }.execute();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_details, menu);
        return true;
    }
    protected void browse() {
        // Runs only when the intent carries RecommendKey; it is called from onConnected, after the
        // media controller is attached.
        if (getIntent().hasExtra(RecommendKey)) {
            MediaMetadataCompat parcelable = getIntent().getParcelableExtra(RecommendKey);
            TvDetailsFragment detailsFragment = (TvDetailsFragment)
                    getSupportFragmentManager().findFragmentById(R.id.details_fragment);
            detailsFragment.setDetailsStation(parcelable);
        }
    }

    @Override
    public MediaBrowserCompat getMediaBrowser() {
        return mMediaBrowser;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onStart() {
        super.onStart();
        if (mMediaBrowser != null) {
            // Connects on every start and disconnects on every stop, so the connection lasts only
            // while the activity is visible.
            mMediaBrowser.connect();
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
        if (mMediaBrowser != null) {
            mMediaBrowser.disconnect();
        }
    }
    /**
     * Connection callback that callback MusicService is connected successfully
     */
    private final MediaBrowserCompat.ConnectionCallback mConnectionCallback =
            new MediaBrowserCompat.ConnectionCallback() {
                @Override
                public void onConnected() {
                    l("onConnected: session token " + mMediaBrowser.getSessionToken());
                    try {
                        // The controller is built from the session token; if this throws, the
                        // catch logs it and browse() is skipped.
                        MediaControllerCompat mediaController = new MediaControllerCompat(
                                TvDetailsActivity.this, mMediaBrowser.getSessionToken());
                        MediaControllerCompat.setMediaController(TvDetailsActivity.this,
                                mediaController);
                        browse();
                    } catch (Exception e) {
                        l("could not connect media controller " + e);
                        e.printStackTrace();
                    }
                }
                @Override
                public void onConnectionSuspended() {
                    l("onConnectionSuspended");
                    // Detaches the controller while the connection is suspended.
                    MediaControllerCompat.setMediaController(TvDetailsActivity.this, null);
                }
                @Override
                public void onConnectionFailed() {
                }
            };

    private class ResolveUrlAsync extends AsyncTask<String, Object, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(String... params) {
            String url = params[0].replace("http:", "https:");
            JSONArray resolve = Sc.resolveUrl(url);
            // Reads the element at index 1; when it has a "location", that URL is fetched with
            // Utils.getUrl2, otherwise the result is an empty string.
            JSONObject outer = resolve.optJSONObject(1);
            if (outer != null && outer.has("location")){
                return Utils.getUrl2(outer.optString("location"));
            }
            return "";
        }
        @Override
        protected void onPostExecute(String result) {
            l(result);
            try {
                // An empty result makes the JSONObject constructor throw, and the empty catch
                // leaves the fragment unchanged.
                JSONObject outer = new JSONObject(result);
                // A "playlist" kind passes its id to setPlaylistId, while a "track" kind is built
                // into metadata using the "uri" field.
                if (outer.has("kind") && outer.optString("kind").equals("playlist")) {
                    TvDetailsFragment detailsFragment = (TvDetailsFragment)
                            getSupportFragmentManager().findFragmentById(R.id.details_fragment);
                    detailsFragment.setPlaylistId(outer.getString("id"));
                    l("isPlaylist");
                } else if (outer.has("kind") && outer.optString("kind").equals("track")) {
                    TvDetailsFragment detailsFragment = (TvDetailsFragment)
                            getSupportFragmentManager().findFragmentById(R.id.details_fragment);
                    detailsFragment.setDetailsTrack(MediaHelper.buildFromJSON(outer, "uri", 0,1));
                    l("isPlaylist");
                }
            } catch (Exception e){ }

            super.onPostExecute(result);
        }
    }

}
