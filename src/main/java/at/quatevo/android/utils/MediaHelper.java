/*
 * Turns JSON records for tracks, users and playlists into MediaMetadataCompat objects, wraps
 * metadata as playable or browsable MediaItems, and sends clicks on those items to the TV
 * activities. The JSON builders produce metadata that createMediaItem and createBrowsableMediaItem
 * wrap. The browsable path may render a letter icon through drawableToBitmap. createContentValues
 * and bulkInsert copy JSON rows into the MediaContract provider, but only in TV UI mode. Track
 * parsing writes into mcpVars.allJsonArray, and getDetailsIntent looks items up through mcpVars,
 * so both depend on that shared state.
 */
package at.quatevo.android.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import at.quatevo.android.data.MediaContract;
import at.quatevo.android.ui.tv.TvDetailsActivity;
import at.quatevo.android.ui.tv.TvPlaybackActivity;
import at.quatevo.android.ui.tv.TvVerticalGridActivity;
import at.quatevo.android.views.IconTextDrawable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaHelper {

    /**
     * An item counts as playable only when "__SOURCE__" is present and non-null. Only
     * buildFromJSON sets that key, to the stream URL, so user and playlist metadata built here
     * never qualify.
     */
    public static boolean isPlayable(MediaMetadataCompat item) {
        return item.containsKey("__SOURCE__") &&
                item.getString("__SOURCE__") != null;
    }

    /**
     * The new id is composed from the item's own id, the folder and the GENRE value, which
     * buildFromJSON fills with the subfolder. The result is flagged FLAG_PLAYABLE.
     */
    public static MediaBrowserCompat.MediaItem createMediaItem(MediaMetadataCompat metadata, String folder) {
        // Metadata is immutable, so build a copy that carries a hierarchy-aware media id
        String genre = metadata.getString(metadata.METADATA_KEY_GENRE);
        String hierarchyAwareMediaID = MediaIDHelper.createMediaID(
                metadata.getDescription().getMediaId(), folder, genre);

        MediaMetadataCompat copy = new MediaMetadataCompat.Builder(metadata)
                .putString(metadata.METADATA_KEY_MEDIA_ID, hierarchyAwareMediaID)
                .build();
        return new MediaBrowserCompat.MediaItem(copy.getDescription(),
                MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }

    public static MediaBrowserCompat.MediaItem createBrowsableMediaItem(MediaMetadataCompat metadata, String folder) {
               // With a null leaf id, the item's own id becomes the last category of the path, so
               // the result acts as a folder rather than a track.
               String mediaId = MediaIDHelper.createMediaID(null, folder, metadata.getDescription().getMediaId());
               return createBrowsableMediaItem(
                       mediaId,
                       metadata.getDescription().getTitle(),
                       metadata.getDescription().getSubtitle(),
                       metadata.getDescription().getIconUri(),
                       metadata.getDescription().getDescription());

    }

    public static MediaBrowserCompat.MediaItem createBrowsableMediaItem(Context context, String mediaId, String title, String uri) {
        // Subtitle and description are empty strings, and the icon URI comes from parsing the
        // given string.
        return createBrowsableMediaItem(context, mediaId, title, "", Uri.parse(uri), "");
    }

    public static MediaBrowserCompat.MediaItem createBrowsableMediaItem(String mediaId, CharSequence title, CharSequence subtitle, Uri uri, CharSequence description) {
        // Because the context is null, the first half of the icon condition in the full overload
        // is false, so only ids starting with "genre/" try to draw an icon.
        return createBrowsableMediaItem(null, mediaId, title, subtitle, uri, description);
    }

    public static MediaBrowserCompat.MediaItem createBrowsableMediaItem(Context context, String mediaId, CharSequence title, CharSequence subtitle, Uri uri, CharSequence description) {

        Bundle extras = new Bundle();
        // Browsable items always carry an empty "type" extra, unlike track metadata, which says
        // "track".
        extras.putString("type", "");
        Bitmap bitmap = null;
        try {
            // && binds tighter than ||, so an icon is drawn when either a context, a non-empty
            // title and a URI starting with "_" all hold, or the id starts with "genre/". The text
            // is the URI string, except that a URI of exactly "genre" shows the title's first
            // letter. For example, title "Rock" with URI "genre" shows "R".
            if (context != null && title.length() > 0 && uri != null && uri.toString().startsWith("_") || mediaId != null && mediaId.startsWith("genre/")) {
                // 28 dp is converted to pixels for the drawable, and the colour resource is chosen
                // from the title.
                int padding = 28;
                IconTextDrawable drawable = new IconTextDrawable("genre".equals(uri.toString()) ? title.charAt(0) + "" : uri.toString(), Utils.convertDpToPixel(context, padding), context.getResources().getColor(Utils.getHoloColor(title)));
                // The icon is always rasterised at a fixed 96x96 pixels, whatever size the
                // drawable reports.
                bitmap = drawableToBitmap(drawable, 96, 96);
            }
        } catch (Exception e) {
            // Any failure while drawing is printed and not rethrown, so the item is still built
            // with a null icon bitmap and only the icon URI.
            e.printStackTrace();
        }

        MediaDescriptionCompat mediaDescription = new MediaDescriptionCompat.Builder()
                .setMediaId(mediaId)
                .setTitle(title)
                .setSubtitle(subtitle)
                .setExtras(extras)
                .setIconBitmap(bitmap)
                .setDescription(description)
                .setIconUri(uri)
                .build();
        return new MediaBrowserCompat.MediaItem(
                mediaDescription,
                MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
    }

    /**
     * A BitmapDrawable that already holds a bitmap returns that same bitmap, and width and height
     * are ignored. Any other drawable is drawn into a new ARGB_8888 bitmap.
     */
    public static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
        Bitmap bitmap;

        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        // Intrinsic sizes are used only when both requested sizes are negative. For example, (-1,
        // -1) on a drawable with no intrinsic size yields 1x1. A mixed pair such as (-1, 50) goes
        // straight to createBitmap, which accepts only positive sizes.
        if (width < 0 && height < 0) {
            if(drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
                bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap will be created of 1x1 pixel
            } else {
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            }
        } else {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // Bounds are set to the whole canvas, because a drawable draws into its bounds and would
        // otherwise fill nothing.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Builds track metadata. The object returned by Sc.setupExtraInfo replaces the input before
     * any field is read, and missing required fields throw JSONException.
     */
    public static MediaMetadataCompat buildFromJSON(JSONObject jsonItem, String subfolder, int trackno, int numTracks ) throws JSONException {
        String title = "";
        try {

            jsonItem = Sc.setupExtraInfo(jsonItem);

            // Underscores in the title become spaces, so "my_song" is shown as "my song".
            title = jsonItem.getString("title").replace("_", " ");
            Long userId = jsonItem.getJSONObject("user").getLong("id");
            String permalink = jsonItem.getString("permalink");
            String tpermalink = jsonItem.getJSONObject("user").getString("permalink");
            String artist = jsonItem.getJSONObject("user").getString("username");
            String source = Sc.getStreamMp3Url(jsonItem);
            String iconUrl = Sc.getArtworkUrl(jsonItem, "");
            // The product is an int, so a value of 215 becomes 215000. Values above 2147483 wrap
            // before they are stored as a long.
            int duration = jsonItem.getInt("duration") * 1000; // ms

            // Relative artwork paths are joined to the subfolder with no separator, so "charts"
            // plus "a.jpg" gives "chartsa.jpg".
            if(!iconUrl.startsWith("http")) iconUrl = subfolder + iconUrl;

            final String mediaId = jsonItem.getString("id");

            // The id must parse as a long. Otherwise NumberFormatException is thrown, which is not
            // a JSONException, so it passes the catch below without being printed.
            mcpVars.allJsonArray.put(Long.parseLong(mediaId), jsonItem);

            // The "permalink" key receives the user's permalink and "tpermalink" receives the
            // track's. The download fields are filled only when "downloadable" is 1. "genre" joins
            // type and genre, so "remix" and "House" give "remix, House". likes_count is read from
            // "favoritings_count".
            return new MediaMetadataCompat.Builder()
                    .putString("_id", mediaId)
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId)
                    .putString("__SOURCE__", source)
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "" + userId)
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
                    .putString(MediaMetadataCompat.METADATA_KEY_GENRE, subfolder)
                    .putString(MediaMetadataCompat.METADATA_KEY_ART_URI, iconUrl)
                    .putLong("downloadable", jsonItem.optInt("downloadable"))
                    .putString("download_url", jsonItem.optInt("downloadable") == 1 ? jsonItem.optString("download_url", "") : "")
                    .putString("download_filename", jsonItem.optInt("downloadable") == 1 ? jsonItem.optString("download_filename", "") : "")
                    .putString("genre", (jsonItem.optString("type","").length() > 0 ? jsonItem.optString("type") + ", " : "") + jsonItem.optString("genre", ""))
                    .putString("created_at", jsonItem.optString("created_at",""))
                    .putString("release_date", jsonItem.optString("release_date",""))
                    .putLong("favorited",jsonItem.optBoolean("favorited",false) ? 1 : 0)
                    .putLong("reshared",jsonItem.optBoolean("reshared",false) ? 1 : 0)
                    .putString("preview_url", jsonItem.optString("preview_url",""))
                    .putString("type", "track")
                    .putLong("userid", userId)
                    .putString("permalink",tpermalink)
                    .putString("tpermalink",permalink)
                    .putString("avatar_url",jsonItem.optJSONObject("user").optString("avatar_url"))
                    .putString("waveform_data", jsonItem.optString("waveform_data"))
                    .putString("waveform_url", jsonItem.optString("waveform_url"))
                    .putLong("playback_count", jsonItem.optLong("playback_count"))
                    .putLong("reshares_count", jsonItem.optLong("reshares_count"))
                    .putLong("likes_count", jsonItem.optLong("favoritings_count"))
                    .putLong("comments_count", jsonItem.optLong("comment_count"))
                    .putLong("download_count", jsonItem.optLong("download_count"))
                    .putString("description", jsonItem.optString("description",""))
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                    .putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, trackno)
                    .putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, numTracks)
                    .build();

        } catch (JSONException e) {
            // The exception is printed and then rethrown unchanged, so callers still see the parse
            // failure.
            e.printStackTrace();
            throw e;
        }
    }


    /**
     * Builds user metadata: the username is the title and the profile description becomes the
     * artist. getString throws if "description" is absent. "__SOURCE__" is never set, so
     * isPlayable rejects the result.
     */
    public static MediaMetadataCompat buildUserJSON(JSONObject jsonItem, String subfolder, int trackno, int numTracks ) throws JSONException {
        String title = "";
        try {

            jsonItem = Sc.setupExtraInfo(jsonItem);

            title = jsonItem.getString("username");
            String artist = jsonItem.getString("description");
            String iconUrl = Sc.getAvatarUrl(jsonItem, "t500x500");

            if(!iconUrl.startsWith("http")) iconUrl = subfolder + iconUrl;

            final String mediaId = jsonItem.getString("id");

            return new MediaMetadataCompat.Builder()
                    .putString("_id", mediaId)
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId)
                    .putString("permalink", jsonItem.optString("permalink"))
                    .putLong("track_count", jsonItem.optLong("track_count"))
                    .putLong("likes_count", jsonItem.optLong("likes_count"))
                    .putLong("playlist_count", jsonItem.optLong("playlist_count"))
                    .putLong("followers_count", jsonItem.optLong("followers_count"))
                    .putLong("following_count", jsonItem.optLong("following_count"))
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "")
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                    .putString(MediaMetadataCompat.METADATA_KEY_GENRE, subfolder)
                    .putString(MediaMetadataCompat.METADATA_KEY_ART_URI, iconUrl)
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, "")
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                    .putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, trackno)
                    .putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, numTracks)
                    .build();

        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }
    }

    public static MediaMetadataCompat buildPlaylistFromJSON(JSONObject jsonItem, String subfolder, int trackno, int numTracks ) throws JSONException {
        String title = "";
        try {
            // Records wrapped as {"playlist": {...}} are unwrapped so the fields below are read
            // from the inner object.
            if(jsonItem.has("playlist")) jsonItem = jsonItem.optJSONObject("playlist");

            title = jsonItem.optString("title", "");
            String permalink = jsonItem.getString("permalink");
            String artist = jsonItem.getJSONObject("user").getString("username");
            String album = jsonItem.optString("genre");
            // optString returns "null" for a JSON null, so that text is treated as no genre.
            if("null".equals(album)) album = "";

            String iconUrl = Sc.getArtworkUrl(jsonItem, "");

            // Artwork falls back in order: the playlist's own artwork, then the first track's
            // "large" artwork, then the user avatar. Any failure in the track lookup is swallowed,
            // and the next check decides.
            if(iconUrl.length() == 0 ||   ("null".equals(iconUrl) && jsonItem.has("tracks"))){
                try{
                    iconUrl = Sc.getArtworkUrl(jsonItem.optJSONArray("tracks").getJSONObject(0),"large");
                }catch(Exception e){}
            }

            if(iconUrl.length() == 0 ||   ("null".equals(iconUrl) && jsonItem.has("user"))){
                iconUrl = jsonItem.optJSONObject("user").optString("avatar_url");
            }

            // The playlist's permalink, not its numeric id, is used as the media id. Duration is
            // fixed at 0, artwork goes to ALBUM_ART_URI rather than ART_URI, and userid is stored
            // as a string here.
            return new MediaMetadataCompat.Builder()
                    .putString("_id", permalink)
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, permalink)
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album)
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0)
                    .putString(MediaMetadataCompat.METADATA_KEY_GENRE, subfolder)
                    .putString("type","playlist")
                    .putLong("track_count", jsonItem.getInt("track_count"))
                    .putString("description", jsonItem.getString("description"))
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, iconUrl)
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                    .putString("userid", jsonItem.getJSONObject("user").getString("id"))
                    .putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, trackno)
                    .putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, numTracks)
                    .build();

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Decides the row type from the wrapper keys and unwraps "playlist" or "track" objects, so the
     * fields below are read from the inner record.
     */
    public static ContentValues createContentValues(String folder, JSONObject jsonItem){
        String type = "track";
        // A JSON null wrapper yields the text "null", so such a record falls through to the next
        // check instead of being unwrapped.
        if(jsonItem.has("playlist") && !jsonItem.optString("playlist").equals("null")) {
                type = "playlist";
                jsonItem = jsonItem.optJSONObject("playlist");
            }else if(jsonItem.has("track") && !jsonItem.optString("track").equals("null")){
            type = "track";
            jsonItem = jsonItem.optJSONObject("track");
            }else if(jsonItem.has("station")){
                type = "station";
            }

        ContentValues values;
        values = new ContentValues();
        // Records without an "id" use their "station" value as the row key.
        values.put("_id", jsonItem.has("id") ? jsonItem.optString("id") : jsonItem.optString("station"));
        values.put("id", jsonItem.optString("id"));
        values.put("suggest_text_1", jsonItem.optString("title"));


        // The second suggestion line is the user's name, or the genre for stations, which also
        // forces type "station". A record with neither key gets no second line and is passed to
        // Utils.l.
        if(jsonItem.has("user")) {
            values.put("suggest_text_2", jsonItem.optJSONObject("user").optString("username"));
        }else if (jsonItem.has("station")){
            values.put("suggest_text_2", jsonItem.optString("genre"));
            type = "station";
        }else Utils.l(jsonItem);

        values.put("genre", jsonItem.optString("genre"));
        values.put("type", type);

        values.put("description", jsonItem.optString("description"));

        values.put("stream_url", jsonItem.optString("stream_url"));
        values.put("preview_url", jsonItem.optString("preview_url"));
        values.put("suggest_result_card_image", Sc.getArtworkUrl(jsonItem, "t500x500"));
        values.put("artwork_url", Sc.getArtworkUrl(jsonItem, "t500x500"));
        values.put("studio", jsonItem.optString("label_name"));
        values.put("suggest_content_type", "audio/mp3");
        // Duration is copied as given, defaulting to 0, without the scaling by 1000 that
        // buildFromJSON applies.
        values.put("suggest_duration", jsonItem.optLong("duration", 0));

        return values;
    }

    /**
     * Does nothing unless the device is in TV UI mode and the folder is not "radios". Each element
     * is converted in order and sent in one bulkInsert call. If any element is not an object, a
     * JSONException is thrown before anything is inserted.
     */
    public static void bulkInsert(Context context, String folder, JSONArray jarray) throws JSONException {

        if (TvHelper.isTvUiMode(context) && !"radios".equals(folder)) {

            ContentValues[] dataToInsert = new ContentValues[jarray.length()];

            JSONObject jsonItem;
            for (int j = 0; j < jarray.length(); j++) {
                jsonItem = jarray.getJSONObject(j);
                dataToInsert[j] = MediaHelper.createContentValues(folder, jsonItem);
            }

            context.getContentResolver().bulkInsert(MediaContract.MediaEntry.CONTENT_URI, dataToInsert);

        }
    }

    /**
     * Needs a media controller already attached to the activity, with a playback state. While
     * something is playing, a click opens details instead of interrupting playback. Otherwise it
     * starts this id and then opens the playback screen.
     */
    public static void handlePlayableItemClicked(Activity context, MediaBrowserCompat.MediaItem mediaItem) {
        final MediaControllerCompat controller =  MediaControllerCompat.getMediaController(context);
        if(controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING){

            Intent detailsIntent = new Intent(context, TvDetailsActivity.class);
            detailsIntent.putExtra("id", mediaItem.getMediaId());
            context.startActivity(detailsIntent);
        }else {
            controller.getTransportControls().playFromMediaId(mediaItem.getMediaId(), null);
            context.startActivity(new Intent(context, TvPlaybackActivity.class));
        }
    }

    /**
     * Picks the target screen by media id prefix, and the first matching group wins. For example,
     * "playlists/x" goes to details, "users/12" goes to details with a permalink extra, and
     * "charts/x" goes to the vertical grid.
     */
    public static Intent getDetailsIntent(Activity context, MediaBrowserCompat.MediaItem mediaItem) {
        Intent intent;
        MediaMetadataCompat mmci = mcpVars.getMMCByMediaId(mediaItem.getMediaId());

        if(mediaItem.getMediaId().startsWith("station") ||
                mediaItem.getMediaId().startsWith("radios") ||
                mediaItem.getMediaId().startsWith("liked stations") ||
                mediaItem.getMediaId().startsWith("playlist") ||
                mediaItem.getMediaId().startsWith("live") ||
                mediaItem.getMediaId().startsWith("feed") ){

            intent = new Intent(context, TvDetailsActivity.class);
        }else if (mediaItem.getMediaId().startsWith("following") ||
            mediaItem.getMediaId().startsWith("users/") ||
            mediaItem.getMediaId().startsWith("followers")
                ){
            intent = new Intent(context, TvDetailsActivity.class);
            // For user-like ids, the metadata must have been found, because it is read here before
            // the null check further down. The permalink comes from the "permalink" key, otherwise
            // from the description text.
            CharSequence lperma= mmci.getDescription().getDescription();
            CharSequence perma = mmci.containsKey("permalink") ? mmci.getString("permalink") : lperma;
            intent.putExtra("permalink", perma);

        }else intent = new Intent(context, TvVerticalGridActivity.class);

        if(mmci != null) intent.putExtra("MmcItem", mmci);
        intent.putExtra("at.quatevo.android.MEDIA_ID", mediaItem.getMediaId());
        // Station items use their subtitle as the screen title, while all others use the title.
        intent.putExtra("at.quatevo.android.BROWSE_TITLE", mediaItem.getMediaId().startsWith("station") ? mediaItem.getDescription().getSubtitle() : mediaItem.getDescription().getTitle());
        return intent;
    }
}
