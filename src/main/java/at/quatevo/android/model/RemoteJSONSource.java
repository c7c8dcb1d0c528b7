/*
 * Converts one page of a JSON array from Sc.getTracksByPath into media metadata, and serves the
 * shared mcpVars.mainResults list as this source's catalog. getRemoteTracks sorts each entry into
 * playlist, track or user metadata based on the path and the entry's fields. Each builder gets the
 * entry's index and the array length. Entries that throw are logged and skipped. iterator replaces
 * a null or empty mainResults with a new CopyOnWriteArrayList before iterating.
 */
package at.quatevo.android.model;

import android.content.Context;
import android.support.v4.media.MediaMetadataCompat;

import at.quatevo.android.utils.MediaHelper;
import at.quatevo.android.utils.Sc;
import at.quatevo.android.utils.Utils;
import at.quatevo.android.utils.mcpVars;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class to get a list of MusicTrack's based on a server-side JSON configuration.
 */
public class RemoteJSONSource implements MusicProviderSource {


    public RemoteJSONSource() {
    }

    public static ArrayList<MediaMetadataCompat> getRemoteTracks (Context context, final String path, final int pageNumber) throws JSONException {

        ArrayList<MediaMetadataCompat> retVal = new ArrayList<>();
        JSONArray jsonSongs;
        // A null array yields an empty list rather than an exception.
        jsonSongs = Sc.getTracksByPath(context, path, pageNumber);

        if (jsonSongs != null) {
            Utils.l("path:" + path);
            for (int j = 0; j < jsonSongs.length(); j++) {
                try {
                    JSONObject track = jsonSongs.getJSONObject(j);

                    // Entries that wrap the real object under "track" are unwrapped. A literal
                    // "null" string there keeps the outer object.
                    if (track.has("track") && !track.getString("track").equals("null")) {
                        track = track.optJSONObject("track");
                    }
                    // The order of checks decides the type: a path containing "playlists" wins
                    // over every field test. A feed entry with a "playlist" key is built with
                    // "feed" rewritten to "playlists feed".
                    if (path.contains("playlists"))
                        retVal.add(MediaHelper.buildPlaylistFromJSON(track, path, j, jsonSongs.length()));
                    else if (path.contains("feed") && track.has("playlist")) {
                        retVal.add(MediaHelper.buildPlaylistFromJSON(track, path.replace("feed", "playlists feed"), j, jsonSongs.length()));
                    } else if (track.optString("stream_url","").length() > 0) {
                        retVal.add(MediaHelper.buildFromJSON(track, path, j, jsonSongs.length()));
                    } else if (track.optString("permalink_url").split("/").length == 4) {
                        retVal.add(MediaHelper.buildUserJSON(track, path, j, jsonSongs.length()));
                    } else {
                        Utils.l("Not streamable:" + path + ":" + track.optString("title"));
                    }
                } catch (Exception e) {
                    // The offending entry is logged, and the loop continues with the next index.
                    Utils.l(jsonSongs.get(j));
                    e.printStackTrace();
                }
            }
            // Counts every raw entry, including skipped ones, not the size of retVal.
            Utils.l("bulk: " + jsonSongs.length() + " items");

        }

        return retVal;
    }

    @Override
    public Iterator<MediaMetadataCompat> iterator() {
        try {
            if (mcpVars.mainResults!=null && mcpVars.mainResults.size()!=0) {

                if(mcpVars.mainResults==null)
                    mcpVars.mainResults = new CopyOnWriteArrayList<>();
            } else {
                mcpVars.mainResults = new CopyOnWriteArrayList<>();
                // initialize only at the start
            }
            // A CopyOnWriteArrayList iterator walks a snapshot, so later writes to mainResults do
            // not disturb it.
            return mcpVars.mainResults.iterator();
        } catch (Exception e) {
            Utils.l(e, "Could not retrieve music list");
            throw new RuntimeException("Could not retrieve music list", e);
        }
    }
}
