/*
 * Keeps search results in a static list shared with MusicSearchProvider and fills it from the
 * first page of remote JSON results. addRemoteMedia appends and never replaces, so callers clear
 * the list before a new search. getRemoteTracks picks the metadata builder by the path's leading
 * word.
 */
package at.quatevo.android.model;

import android.content.Context;
import android.support.v4.media.MediaMetadataCompat;

import at.quatevo.android.utils.MediaHelper;
import at.quatevo.android.utils.Sc;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class to get a list of MusicTrack's based on a server-side JSON configuration.
 */
public class SearchJSONSource implements MusicProviderSource {


    /**
     * Written by the background search task and read by MusicSearchProvider.getChildren and by
     * iterator.
     */
    public static ArrayList<MediaMetadataCompat> tracks = new ArrayList<>();

    public SearchJSONSource() {
    }


    public static void clear() {
        tracks.clear();
    }

    public static void addRemoteMedia(final Context context, final String path) {
        try {

            if (SearchJSONSource.tracks==null)
                SearchJSONSource.tracks = new ArrayList<>();
            // Nothing is added unless the whole page parses, because a throw inside
            // getRemoteTracks skips addAll.
            SearchJSONSource.tracks.addAll(getRemoteTracks(context, path));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static ArrayList<MediaMetadataCompat> getRemoteTracks (Context context, final String path) throws JSONException {

        ArrayList<MediaMetadataCompat> retVal = new ArrayList<>();
        // Only page 1 is requested.
        JSONArray jsonSongs = Sc.getTracksByPath(context, path, 1);

        if (jsonSongs != null) {
            JSONObject track;
            for (int j = 0; j < jsonSongs.length(); j++) {
                // A non-object entry throws here and aborts the whole page.
                track = jsonSongs.getJSONObject(j);
                // Text before the first "|": "tracks/abc|x" gives "tracks/abc". A path without "|"
                // is kept whole.
                String subfolder = path.split("\\|")[0];
                if (path.startsWith("tracks")) {
                    if (track.has("track") && !track.getString("track").equals("null")) {
                        track = track.optJSONObject("track");
                    }
                    // Tracks without a stream_url are dropped silently. Paths with any other
                    // leading word add nothing.
                    if (track.optString("stream_url","").length() > 0) {
                        retVal.add(MediaHelper.buildFromJSON(track, subfolder, j, jsonSongs.length()));
                    }
                }

                else if (path.startsWith("playlists"))
                    retVal.add(MediaHelper.buildPlaylistFromJSON(track, subfolder, j, jsonSongs.length()));
                else if (path.startsWith("users"))
                    retVal.add(MediaHelper.buildUserJSON(track, subfolder, j, jsonSongs.length()));
            }
        }

        return retVal;
    }

    @Override
    public Iterator<MediaMetadataCompat> iterator() {
        try {
            // A plain ArrayList iterator, so adding results while a caller iterates makes it throw
            // ConcurrentModificationException.
            return tracks.iterator();
        } catch (Exception e) {
            throw new RuntimeException("Could not retrieve music list", e);
        }
    }
}
