/*
 * Drives the set-editing screen's list adapter the way drag and swipe gestures would. After each
 * change it re-reads the set from the test API server to check which track ids remain and in what
 * order. open() runs DetailsTest's setup, loads the set's playlist the way the main screen does,
 * then builds ManageSetActivity for it. held() fetches the server's current order as comma-joined
 * ids, and idleUntilHeld waits for an exact order, so each check passes only once the adapter's
 * change has reached the server.
 */
package at.quatevo.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import at.quatevo.android.itrv.MmcAdapter;
import at.quatevo.android.model.MusicProvider;
import at.quatevo.android.ui.ManageSetActivity;
import at.quatevo.android.utils.Sc;
import at.quatevo.android.utils.Utils;

/** Editing anna's set "Sunday Slow" (tracks 112,126,106,119,103) against the stand-in API. */
@RunWith(RobolectricTestRunner.class)
public class ManageSetTest {
    /**
     * Joins the id field of each element of the set's JSON array with commas, in array order and
     * with no leading comma; the unedited set reads "112,126,106,119,103".
     */
    private static String held() throws Exception {
        JSONArray a = new JSONArray(Utils.getUrl(Sc.apiHost + "/set/301-sunday-slow"));
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < a.length(); i++) ids.append(i > 0 ? "," : "").append(a.getJSONObject(i).getString("id"));
        return ids.toString();
    }

    /**
     * Polls until the server's order equals ids exactly; a fetch or parse failure counts as not
     * yet, so a passing error only delays the wait instead of failing the test.
     */
    private static void idleUntilHeld(String ids) throws InterruptedException {
        Device.idleUntil(() -> {
            try {
                return held().equals(ids);
            } catch (Exception e) {
                return false;
            }
        });
    }

    private static ManageSetActivity open() throws Exception {
        new DetailsTest().setUp();
        // the set's list as the main screen loads it, then its edit menu item
        AtomicReference<List<MediaBrowserCompat.MediaItem>> got = new AtomicReference<>();
        // The playlist is loaded through MusicProvider before the activity is built, as it is
        // before the edit menu item can open it; the wait below makes sure the callback has
        // delivered a list.
        MusicProvider.retrievePlaylistAsync("playlists/301-sunday-slow", got::set);
        Device.idleUntil(() -> got.get() != null);
        // The id extra is the same playlist key just loaded.
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), ManageSetActivity.class)
                .putExtra("id", "playlists/301-sunday-slow").putExtra("title", "sunday slow");
        return Robolectric.buildActivity(ManageSetActivity.class, edit).setup().get();
    }

    @Test
    public void reordersAndRemovesTracks() throws Exception {
        // The adapter of the rvData list is what the touch helper drives; it starts with the set's
        // five tracks.
        MmcAdapter adapter = (MmcAdapter) ((RecyclerView) open().findViewById(R.id.rvData)).getAdapter();
        assertEquals(5, adapter.getItemCount());

        // the touch helper's drag and swipe reach the adapter as these calls
        adapter.onItemMove(0, 1);
        // Moving position 0 to 1 swaps the first two ids, so 112,126 becomes 126,112.
        idleUntilHeld("126,112,106,119,103");

        // Position 2 after the swap holds 106, so that is the track expected to go.
        adapter.onItemDismiss(2);
        // Runs 3.6 seconds of main-looper time so the undo snackbar the swipe shows has run its
        // course before the removal is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600));
        idleUntilHeld("126,112,119,103");

        // With four tracks left, moving 2 to 3 swaps 119 and 103.
        adapter.onItemMove(2, 3);
        idleUntilHeld("126,112,103,119");
    }

    @Test
    public void undoPutsTheSwipedTrackBack() throws Exception {
        ManageSetActivity a = open();
        RecyclerView list = a.findViewById(R.id.rvData);
        ((MmcAdapter) list.getAdapter()).onItemDismiss(1);
        // Runs the pending main-looper work so the snackbar is on screen before its action is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600));
        // After undo, position 1 shows the swiped track again (126, the second id).
        assertEquals("Polar Light", ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.title)).getText().toString());

        ((MmcAdapter) list.getAdapter()).onItemMove(0, 1);
        // A move after the undo gives a server order with all five ids, so the undone removal did
        // not reach the server.
        idleUntilHeld("126,112,106,119,103");
    }

    @Test
    public void twoQuickSwipesEachRemoveTheirTrackAndUndoKeepsTheLast() throws Exception {
        ManageSetActivity a = open();
        RecyclerView list = a.findViewById(R.id.rvData);
        ((MmcAdapter) list.getAdapter()).onItemDismiss(1); // Polar Light
        // One second between the two swipes, less than the 3.6 seconds the first snackbar is given
        // elsewhere.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        ((MmcAdapter) list.getAdapter()).onItemDismiss(1); // then the track after it
        System.gc(); // its snackbar waits for the first one's to go: it must not be lost meanwhile
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // This click undoes only the second swipe, whose snackbar is the one showing by now.
        a.findViewById(R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600));
        // 126, removed by the first swipe, is gone; 106, removed by the second swipe and then
        // undone, stays.
        idleUntilHeld("112,106,119,103");
    }
}
