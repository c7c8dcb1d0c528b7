/*
 * Builds request URLs for the app's music API and runs several of its requests, parsing replies
 * with org.json. getTracksByPath hands a browse path to makeUrl, which picks a URL builder by
 * prefix or exact match and then adds credentials. Many builders end in getAuthUrl, which reads
 * key and secret from the shared Luser.user, so whether a URL carries credentials depends on
 * whether a user is set when it is built. getTracksByIds fetches tracks by id in one request or in
 * batches and restores the requested order through OrderPlaylist. setupExtraInfo and the artwork
 * helpers adjust single track objects.
 */
package at.quatevo.android.utils;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Sc {
    /**
     * Page size sent as count in every paged URL built here; getTracksByIds uses its own fixed
     * limits instead.
     */
    public static final int trackResultsLimit = 20;
    public static String htHost = "https://quatevo.at";
    /** Host settings: the API and the link-resolving host; runs and tests point them at the stand-in. */
    public static String apiHost = "https://api-v2.quatevo.at";
    /**
     * Host used by resolveUrl and by the batched fetch for id lists over 200 in getTracksByIds;
     * none of the paged builders use it.
     */
    public static String resolveHost = "http://api.soundcloud.com";

    /**
     * Sends the credentials as parameters to the login endpoint and parses the reply as a JSON
     * object; a reply that does not parse is printed and gives null, so callers must check for
     * null.
     */
    public static JSONObject getQuateVoToken(Context context, String email, String password) {
        HashMap<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("password", password);
        String url = apiHost + "/login/";
        String res = Utils.httpPost(context, url, params);
        try {
            return new JSONObject(res);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Uses the same login endpoint with an access token as the only parameter; an unparsable reply
     * also gives null.
     */
    public static JSONObject getQuateVoToken(Context context, String access_token) {
        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", access_token);
        String url = apiHost + "/login/";
        String res = Utils.httpPost(context, url, params);
        try {
            return new JSONObject(res);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * makeUrl turns the path into a URL and Utils.getJsonArray fetches it; any exception from the
     * fetch is printed and turned into an empty array.
     */
    public static JSONArray getTracksByPath(Context context, String path, int page) {
        String url = makeUrl(path, page);
        // An empty URL skips the network call and returns an empty array.
        if (url.length() > 0) {
            try {
                return Utils.getJsonArray(context, url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new JSONArray();
    }

    /**
     * Tests the path in a fixed order and the first match wins; popular, featured, new tracks,
     * live and feed are plain prefixes, so any suffix after them still takes that branch. Example:
     * user/alice/likes at page 2 splits to alice and gives
     * apiHost/alice/?type=likes&page=2&count=20, with credentials added at the end. A path
     * matching no branch leaves url empty before the final getAuthUrl.
     */
    private static String makeUrl(String path, int page) {
        String url = "";
        if (path.startsWith(ScConst.popular)) {
            url = getExploreUrl(ScConst.popular, page, path);
        } else if (path.startsWith(ScConst.featured)) {
            // Featured uses the explore feed with an empty type value.
            url = getExploreUrl("", page, path);
        } else if (path.startsWith(ScConst.new_tracks)) {
            // Strips the " tracks" suffix from the constant, so the type sent is new.
            url = getExploreUrl(ScConst.new_tracks.replace(" tracks", ""), page, path);
        } else if (path.startsWith(ScConst.live)) {
            url = getLiveUrl(page, path);
        } else if (path.startsWith(ScConst.feed)) {
            url = getFeedUrl(page, path);
        } else if (path.startsWith(ScConst.tracks + "/")) {
            url = getSearchUrl(path, "", page);
        } else if (path.startsWith(ScConst.playlists + "/")) {
            url = getSearchUrl(path, "playlists", page);
        } else if (path.startsWith(ScConst.users + "/")) {
            url = getSearchUrl(path, ScConst.user, page);
        } else if (path.equals(ScConst.tracks) && Luser.isLoggedIn()) {
            url = getUserResUrl(Luser.user.optString(ScConst.permalink), ScConst.tracks, page);
        } else if (path.equals(ScConst.likes) && Luser.user != null) {
            url = getUserResUrl(Luser.user.optString(ScConst.permalink), ScConst.likes, page);
        } else if (path.equals(ScConst.history)) {
            url = getUserHistoryUrl(page);
        } else if (path.equals(ScConst.playlists) && Luser.user != null) {
            url = getUserResUrl(Luser.user.optString(ScConst.permalink), ScConst.playlists, page);
        } else if (path.equals(ScConst.following) && Luser.user != null) {
            url = getUserFollowersUrl(Luser.user.optString(ScConst.permalink), ScConst.following, page);
        } else if (path.equals(ScConst.followers) && Luser.user != null) {
            // The followers list is requested with the singular follower segment, while following
            // uses one word for both path and segment.
            url = getUserFollowersUrl(Luser.user.optString(ScConst.permalink), ScConst.follower, page);
        } else if (path.startsWith(ScConst.user + "/")) {
            // Suffixes are checked in this order and the second path segment is taken as the
            // permalink, so the expected shape is user/<permalink>/<list>; an unrecognised suffix
            // leaves the URL empty.
            if (path.endsWith(ScConst.tracks)) {
                url = getUserResUrl(path.split("/")[1], ScConst.tracks, page);
            } else if (path.endsWith(ScConst.likes)) {
                url = getUserResUrl(path.split("/")[1], ScConst.likes, page);
            } else if (path.endsWith(ScConst.playlists)) {
                url = getUserResUrl(path.split("/")[1], ScConst.playlists, page);
            } else if (path.endsWith(ScConst.followers)) {
                url = getUserFollowersUrl(path.split("/")[1], ScConst.follower, page);
            } else if (path.endsWith(ScConst.following)) {
                url = getUserFollowersUrl(path.split("/")[1], ScConst.following, page);
            }
        } else if (path.startsWith(ScConst.related + "/")) {
            // The TV details' "related/<permalink>/<id>" row: the artist's tracks, as on the phone.
            url = getUserResUrl(path.split("/")[1], ScConst.tracks, page);
        } else if (path.startsWith("genre/")) {
            // Genre paths are media IDs, so MediaIDHelper extracts the category value instead of a
            // plain split.
            String valueFromMediaID = MediaIDHelper.extractBrowseCategoryValueFromMediaID(path);
            url = getGenreUrl(valueFromMediaID, page);
        }
        // Credentials are applied again at the end; URLs that already contain key= from their
        // builder come back unchanged, so nothing is doubled.
        return getAuthUrl(url);
    }

    /**
     * Lowercases the genre in the default locale and URL-encodes it; e.g. Hip Hop at page 1 gives
     * apiHost/categories/hip+hop/?page=1&count=20. No credentials are added here.
     */
    public static String getGenreUrl(String genre, int page) {
        try {
            return apiHost + "/categories/" + URLEncoder.encode(genre.toLowerCase(Locale.getDefault()), "UTF-8") + "/?page=" + page + "&count=" + trackResultsLimit;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Reached only if UTF-8 is reported unsupported; the genre is then used raw and not
        // lowercased.
        return apiHost + "/categories/" + genre + "/?page=" + page + "&count=" + trackResultsLimit;
    }

    private static String getUserHistoryUrl(int page) {
        return getAuthUrl(apiHost + "/v2.2/htry/?page=" + page + "&count=" + trackResultsLimit);
    }

    /**
     * Gives month/day/year without zero padding; Calendar months count from zero, hence the plus
     * one, and the default time zone of Calendar.getInstance() applies.
     */
    private static String formatDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        return (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.DAY_OF_MONTH) + "/" + year;
    }

    /**
     * When the path contains &, everything after its first ? is appended verbatim, so that part
     * must begin with & to form a separate parameter; e.g. popular?&genre=rock at page 1 gives
     * apiHost/feed/?page=1&count=20&type=popular&genre=rock. A path without & adds nothing.
     */
    public static String getExploreUrl(String type, int page, String path) {
        return apiHost + "/feed/?page=" + page + "&count=" + trackResultsLimit + "&type=" + type + ((path.contains("&")) ? path.split("\\?")[1] : "");
    }

    /**
     * Works like getExploreUrl with the type fixed to live.
     */
    public static String getLiveUrl(int page, String path) {
        return apiHost + "/feed/?page=" + page + "&count=" + trackResultsLimit + "&type=live" + ((path.contains("&")) ? path.split("\\?")[1] : "");
    }

    /**
     * Only the last path segment is the search term; e.g. tracks/daft punk with an empty type at
     * page 3 gives apiHost/search/?t=daft+punk&type=&page=3&count=20 plus credentials.
     */
    public static String getSearchUrl(String query, String type, int page) {
        query = query.split("/")[query.split("/").length - 1];
        // URL-encode the search term so spaces and special characters survive
        try {
            query = URLEncoder.encode(query, "UTF-8");
        } catch (Exception ex) {
            // fall back to the raw search term
        }
        return getAuthUrl(apiHost + "/search/?t=" + query + "&type=" + type + "&page=" + page + "&count=" + trackResultsLimit);
    }

    /**
     * Feed URL with no type parameter; the path's query suffix is handled as in getExploreUrl.
     */
    public static String getFeedUrl(int page, String path) {
        return apiHost + "/feed/?page=" + page + "&count=" + trackResultsLimit + ((path.contains("&")) ? path.split("\\?")[1] : "");
    }

    /**
     * A query that already contains /set/ is used whole as the path; otherwise only its last
     * segment goes under /set/. E.g. bob/set/mix gives apiHost/bob/set/mix?page=..., and mix gives
     * apiHost/set/mix?page=...
     */
    public static String getPlaylistUrl(String query, int page) {
        String path = query.substring(query.lastIndexOf("/") + 1);
        if (query.contains("/set/")) {
            return getAuthUrl(apiHost + "/" + query + "?page=" + page + "&count=" + trackResultsLimit);
        }
        return getAuthUrl(apiHost + "/set/" + path + "?page=" + page + "&count=" + trackResultsLimit);
    }

    /**
     * Neither this nor getUserFollowersUrl adds credentials, so makeUrl adds them at the end. Here
     * the list kind goes in the type parameter, while getUserFollowersUrl puts it in the path.
     */
    public static String getUserResUrl(String permalink, String type, int page) {
        return apiHost + "/" + permalink + "/?type=" + type + "&page=" + page + "&count=" + trackResultsLimit;
    }

    public static String getUserFollowersUrl(String permalink, String type, int page) {
        return apiHost + "/" + permalink + "/" + type + "/?page=" + page + "&count=" + trackResultsLimit;
    }

    /**
     * This builder and the next three join a path or id onto apiHost and add credentials
     * themselves.
     */
    public static String getUserInfoUrl(String query) {
        return getAuthUrl(apiHost + "/" + query + "/");
    }

    public static String getUserToggleFollowUrl(String query) {
        return getAuthUrl(apiHost + "/" + query + "/follow");
    }

    public static String getSetAcrTracks(String trackid) {
        return getAuthUrl(apiHost + "/" + trackid + "/acrtracklist/");
    }

    public static String getToggleActionUrl(String path, String action) {
        return getAuthUrl(apiHost + "/" + path + "/" + action + "/");
    }

    /**
     * Returns an empty string when the track has no stream_url; otherwise it adds credentials and
     * appends the track id as a further parameter.
     */
    public static String getStreamMp3Url(JSONObject track) {
        String stream_url = track.optString(ScConst.stream_url, "");
        if (stream_url.length() > 0) {
            stream_url = getAuthUrl(stream_url) + "&id=" + track.optString(ScConst.id);
        }
        return stream_url;
    }

    /**
     * Reads the permalink directly from Luser.user, so a user must be set before this is called;
     * the URL is built on the fixed web host rather than apiHost.
     */
    public static String getEditUrlIframe(String path) {
        return getAuthUrl("https://quatevo.at/" + Luser.user.optString(ScConst.permalink) + "/" + path + "/edit/?iframe=1");
    }

    public static String getEditProfileIframe(String permalink) {
        return getAuthUrl("https://quatevo.at/" + permalink + "/p/?iframe=1");
    }

    /**
     * Returns the stored waveform value as is, or an empty string when the key is missing.
     */
    public static String getWaveformDataUrl(JSONObject track) {
        return track.optString(ScConst.waveform_data);
    }

    public static String getTrackInfo(String path) {
        return getAuthUrl(apiHost + "/" + path + "/");
    }

    public static String getGenresUrl() {
        return getAuthUrl(apiHost + "/categories/");
    }

    /**
     * A missing artwork_url key throws and gives an empty string. When the artwork value is the
     * text null and the track embeds a user with avatar_url, that avatar is used instead. Every
     * occurrence of large is then replaced by the size, e.g. .../a-large.jpg with t500x500 becomes
     * .../a-t500x500.jpg; an empty size or a default avatar URL is left unchanged.
     */
    public static String getArtworkUrl(JSONObject track, String size) {
        try {
            String url = track.getString(ScConst.artwork_url);
            if (url.equals(ScConst.Null) && track.has(ScConst.user) && track.getJSONObject(ScConst.user).has(ScConst.avatar_url)) {
                url = track.getJSONObject(ScConst.user).getString(ScConst.avatar_url);
            }
            if (size.length() > 0 && !url.contains("default_avatar")) {
                url = url.replaceAll("large", size);
            }
            return url;
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Applies the same size substitution as getArtworkUrl to the object's own avatar_url, with no
     * fallback; a missing key gives an empty string.
     */
    public static String getAvatarUrl(JSONObject track, String size) {
        try {
            String url = track.getString(ScConst.avatar_url);
            if (size.length() > 0 && !url.contains("default_avatar")) {
                url = url.replaceAll("large", size);
            }
            return url;
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Takes a comma-separated id list; the limit of 200 matches the largest list getTracksByIds
     * sends here in one request.
     */
    public static String getTracksByIdsUrl(String playlistTrackIds) {
        return apiHost + "/tracks.json?ids=" + playlistTrackIds + "&limit=200";
    }

    /**
     * Appends key and secret from Luser.user, choosing & or ? by whether the URL already has a
     * query: x/?page=1 becomes x/?page=1&key=K&secret=S, and x/ becomes x/?key=K&secret=S. With no
     * user, or when key= is already present, the URL comes back unchanged, so a second call is
     * harmless.
     */
    public static String getAuthUrl(String url) {
        return (Luser.user != null && !url.contains("key=") ? (url + (url.contains("?") ? "&" : "?") + "key=" + Luser.user.optString("key") + "&secret=" + Luser.user.optString("secret")) : url);
    }

    /**
     * Up to 200 ids go to apiHost in one request; longer lists are split into batches of 150,
     * fetched from resolveHost and merged. Either way the result is reordered to match the id
     * list. Exceptions from Utils.getUrl propagate to the caller, while unparsable replies are
     * printed: the single request then gives an empty array and a bad batch is skipped.
     */
    public static JSONArray getTracksByIds(String playlistTrackIds, boolean asPujo) throws Exception {
        if (playlistTrackIds.split(",").length <= 200) {
            String res = Utils.getUrl(getTracksByIdsUrl(playlistTrackIds));
            try {
                return OrderPlaylist(playlistTrackIds, new JSONArray(res));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            String[] ids = playlistTrackIds.split(",");
            List<String> chunks = new ArrayList<String>();

            StringBuilder chunk = new StringBuilder();
            int i = 0;

            // Each id is followed by a comma, so every batch ends with one; e.g. 320 ids give
            // batches of 150, 150 and 20.
            for (String id : ids) {
                chunk.append(id).append(",");
                i++;
                if (i >= 150) {
                    chunks.add(chunk.toString());
                    chunk = new StringBuilder();
                    i = 0;
                }
            }
            // Adds the remainder left after the last full batch.
            chunks.add(chunk.toString());
            JSONArray json = new JSONArray();
            for (String chunkIds : chunks) {
                String res = Utils.getUrl(resolveHost + "/tracks.json?ids=" + chunkIds + "&limit=200&consumer_key=");
                try {
                    JSONArray jsonx = new JSONArray(res);
                    for (int j = 0; j < jsonx.length(); j++) {
                        json.put(jsonx.optJSONObject(j));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return OrderPlaylist(playlistTrackIds, json);
        }
        return new JSONArray();

    }

    /**
     * For each requested id, scans all fetched objects and keeps the first one with that id, so
     * ids with no match are dropped and an id repeated in the list gives a repeated track. An id
     * of -1 on either side returns the fetched array unordered. Objects whose id cannot be read
     * are printed and skipped. The cost grows with ids times objects.
     */
    private static JSONArray OrderPlaylist(String ids, JSONArray json) {

        JSONArray result = new JSONArray();

        for (String id : ids.split(",")) {
            Boolean found = false;
            for (int i = 0; i < json.length(); i++) {

                try {
                    if (json.getJSONObject(i).getString(ScConst.id).equals("-1") || id.equals("-1")) {
                        return json;
                    }
                    if ((id.equals(json.getJSONObject(i).getString(ScConst.id))) && (!found)) {
                        result.put(json.getJSONObject(i));
                        found = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;

    }

    /**
     * Moves the first parenthesised part of the title into extra and deletes it from the title:
     * Song (Remix) Live becomes title Song  Live, keeping the double space, and extra Remix. A
     * track that already has extra is left untouched. A title without parentheses is written back
     * unchanged, and a missing title becomes an empty one. The track is changed in place and
     * returned.
     */
    public static JSONObject setupExtraInfo(JSONObject track) {
        if (!track.has(ScConst.extra)) {
            try {
                // The match is lazy, so it stops at the first closing parenthesis after the
                // opening one.
                Pattern regex = Pattern.compile("\\((.*?)\\)");
                Matcher m = regex.matcher(track.optString(ScConst.title));
                StringBuffer x = new StringBuffer();
                if (m.find()) {
                    track.put(ScConst.extra, m.group(1));
                    m.appendReplacement(x, "");
                }
                m.appendTail(x);
                track.put(ScConst.title, x.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return track;
    }

    /**
     * Puts the user id into a URL-encoded URN, where %3A is an encoded colon.
     */
    public static String getVisualsUrl(String user_id) {
        return "http://visuals.soundcloud.com/visuals?urn=" + "soundcloud%3Ausers%3A" + user_id;
    }

    /**
     * Resolves a public link through resolveHost and puts a marker as the first element: 1
     * followed by the object when the reply parses as a JSON object, otherwise 2+ followed by the
     * array. A failed fetch, or a reply that is neither, gives an empty array.
     */
    public static JSONArray resolveUrl(String url) {
        if (url.contains(ScConst.likes)) {
            // Links that contain likes are rewritten to favorites and switched to http before
            // resolving; replace changes every occurrence.
            url = url.replace("likes", "favorites").replace("https", "http");
        }
        try {
            String jsonString = Utils.getUrl2(resolveHost + "/resolve?url=" + URLEncoder.encode(url, "UTF-8"));
            try {
                JSONObject json = new JSONObject(jsonString);
                JSONArray jarr = new JSONArray();
                jarr.put("1");
                jarr.put(json);
                return jarr;
            } catch (Exception e) {
                JSONArray jarr = new JSONArray();
                JSONArray json = new JSONArray(jsonString);
                jarr.put("2+");
                jarr.put(json);
                return jarr;
            }
        } catch (Exception e) {
            return new JSONArray();
        }
    }
}
