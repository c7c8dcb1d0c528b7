/*
 * Checks two steps of building the catalogue without any network. MediaHelper.buildFromJSON turns
 * one track's JSON into MediaMetadataCompat. MusicProvider.makeSectionList turns a section's
 * metadata list into media-browser items and stores that list in mcpVars.
 */
package at.quatevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import at.quatevo.android.model.MusicProvider;
import at.quatevo.android.utils.MediaHelper;
import at.quatevo.android.utils.MediaIDHelper;
import at.quatevo.android.utils.mcpVars;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    /**
     * A track object with the fields buildFromJSON reads; duration is in seconds, and the nested
     * user object supplies artist and permalink.
     */
    private static JSONObject track(long id, String title) throws Exception {
        return new JSONObject()
                .put("id", id).put("title", title).put("permalink", "t" + id).put("duration", 215)
                .put("stream_url", "http://host/stream/" + id).put("artwork_url", "http://host/a-large.png")
                .put("genre", "House").put("favoritings_count", 7)
                .put("user", new JSONObject().put("id", 3).put("permalink", "dj").put("username", "DJ")
                        .put("avatar_url", "http://host/dj.png"));
    }

    @Test
    public void buildsTrackMetadataFromJson() throws Exception {
        MediaMetadataCompat mmc = MediaHelper.buildFromJSON(track(42, "Song_One (Live Mix)"), "popular", 0, 1);

        assertEquals("42", mmc.getDescription().getMediaId());
        // Underscores become spaces and the bracketed part is cut off, leaving the space before
        // it, so "Song_One (Live Mix)" gives "Song One ".
        assertEquals("Song One ", mmc.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals("DJ", mmc.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        // The 215 seconds are stored as 215000 ms.
        assertEquals(215000, mmc.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        // The playback source is stream_url with "&id=" and the track id appended.
        assertEquals("http://host/stream/42&id=42", mmc.getString("__SOURCE__"));
        assertEquals("dj", mmc.getString("permalink"));
        // likes_count is taken from favoritings_count.
        assertEquals(7, mmc.getLong("likes_count"));
        assertTrue(MediaHelper.isPlayable(mmc));
    }

    @Test
    public void sectionListMakesPlayableAndBrowsableItems() throws Exception {
        // Created first so section state left by an earlier test is cleared.
        new MusicProvider();
        ArrayList<MediaMetadataCompat> list = new ArrayList<>();
        list.add(MediaHelper.buildFromJSON(track(42, "Song"), "popular", 0, 2));
        // An entry with a path-like id and no stream must become a browsable item, not a playable
        // one.
        list.add(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "dj/sets/best")
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Best").build());

        List<MediaBrowserCompat.MediaItem> items = MusicProvider.makeSectionList("popular", list);

        assertEquals(2, items.size());
        MediaBrowserCompat.MediaItem playable = items.get(0);
        assertTrue(playable.isPlayable());
        // A playable item gets a hierarchical media id under "__SECTION__", from which the
        // original id 42 can be extracted.
        assertEquals("42", MediaIDHelper.extractMusicIDFromMediaID(playable.getMediaId()));
        assertEquals("__SECTION__", MediaIDHelper.getHierarchy(playable.getMediaId())[0]);
        MediaBrowserCompat.MediaItem browsable = items.get(1);
        assertTrue(browsable.isBrowsable());
        assertFalse(browsable.isPlayable());
        assertTrue(MediaIDHelper.isBrowseable(browsable.getMediaId()));
        // makeSectionList also stores the given list under the category key.
        assertEquals(list, mcpVars.mMusicListByGenre.get("popular"));
    }
}
