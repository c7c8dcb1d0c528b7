/*
 * Runs a search in the background and turns its results into media items for a browser.
 * retrieveMediaAsync stores the query in a static field. It then starts an AsyncTask that clears
 * SearchJSONSource.tracks and refills it with track results, adding playlist and user results when
 * showMore is set. After that the callback runs on the main thread. getChildren reads whatever
 * SearchJSONSource.tracks holds at the time of the call, so it reflects the last finished search
 * only once the callback has fired.
 */
package at.quatevo.android.model;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;

import at.quatevo.android.utils.MediaHelper;
import at.quatevo.android.utils.Utils;
import at.quatevo.android.utils.mcpVars;

import java.util.ArrayList;
import java.util.List;

/**
 * Provider for search results, filled asynchronously from {@link SearchJSONSource}.
 */
public class MusicSearchProvider extends MusicProvider {

    private MusicProviderSource mSource;
    /**
     * Shared by every call: the background task reads it when it runs, so a newer call can change
     * what an older task fetches.
     */
    private static String query = "";

    public static List<MediaBrowserCompat.MediaItem> getChildren() {
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        // Cleared and refilled in the same order as mediaItems, so index i in both lists refers to
        // the same entry.
        mcpVars.searchResults.clear();
        try {
            for (MediaMetadataCompat metadata : SearchJSONSource.tracks) {
                mcpVars.searchResults.add(metadata);
                // Playable entries become items tagged "__BY_SEARCH__". Others are browsable, with
                // a parent chosen in this order: genre "playlists" gives "playlists", type
                // "playlist" gives "search/playlists", and anything else gives "users".
                mediaItems.add(MediaHelper.isPlayable(metadata) ? MediaHelper.createMediaItem(metadata,"__BY_SEARCH__")
                                : MediaHelper.createBrowsableMediaItem(metadata, "playlists".equals(metadata.getString(MediaMetadataCompat.METADATA_KEY_GENRE))?"playlists":"playlist".equals(metadata.getString("type"))?"search/playlists":"users"));
            }
        } catch (Exception e) {
            // An exception stops the loop, and the items built so far are still returned.
            e.printStackTrace();
        }
        return mediaItems;
    }

    public static void retrieveMediaAsync(final Context context, final String newQuery, final boolean showMore, final Callback callback) {
        query = newQuery;
        Utils.l("retrieveMediaAsync called");
        // An empty query starts no task, so the callback is never called.
        if (query.length() == 0)
            return;
        // Asynchronously load the search results in a separate thread
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // This reads the static query when the task runs, not newQuery, so the latest
                    // query set by any call is the one fetched.
                    if (query.length()>0) {
                        // Old results are dropped first, so tracks, then playlists, then users end
                        // up in that order in the shared list.
                        SearchJSONSource.clear();
                        // The flag is raised again before each fetch, so every request starts with
                        // it set, whatever an earlier fetch did to it.
                        mcpVars.forceReload = true;
                        SearchJSONSource.addRemoteMedia(context, "tracks/"+query);
                        if (showMore) {
                            mcpVars.forceReload = true;
                            SearchJSONSource.addRemoteMedia(context, "playlists/"+query);
                            mcpVars.forceReload = true;
                            SearchJSONSource.addRemoteMedia(context, "users/"+query);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (callback != null) {
                    // Reports true even when a fetch failed, because the background step catches
                    // every exception.
                    callback.onMusicCatalogReady(true);
                }
            }
        };
        task.execute();
    }

    public interface Callback {
        void onMusicCatalogReady(boolean success);
    }
}
