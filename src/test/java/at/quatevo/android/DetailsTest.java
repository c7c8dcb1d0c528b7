/*
 * Robolectric tests that open DetailsActivity the way the app's screens do and check what it shows
 * and what it starts. A track's details are opened from metadata fetched and placed in
 * mcpVars.mainResults, a user page from the intent a track's row records, and a track from a VIEW
 * intent passed through ParseLinkActivity. setUp resets the static provider and media-id state and
 * signs in, so the follow and edit rows work for an account. Content that loads on other threads
 * is awaited with Device.idleUntil, which runs the main looper until a condition holds and fails
 * the test otherwise.
 */
package at.quatevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.media.MediaMetadataCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.squareup.picasso.PicassoProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


import at.quatevo.android.model.MusicProvider;
import at.quatevo.android.ui.DetailsActivity;
import at.quatevo.android.ui.ParseLinkActivity;
import at.quatevo.android.utils.Luser;
import at.quatevo.android.utils.MediaHelper;
import at.quatevo.android.utils.Sc;
import at.quatevo.android.utils.Utils;
import at.quatevo.android.utils.mcpVars;

/** Track and user details, from the screens that open them, against the stand-in API. */
@RunWith(RobolectricTestRunner.class)
public class DetailsTest {
    @Before
    public void setUp() throws Exception {
        StandIn.api();
        Robolectric.setupContentProvider(PicassoProvider.class); // what the merged manifest's provider does
        // Constructed only for its side effects; the instance is not kept.
        new MusicProvider();
        // mcpVars fields are static and outlive a single test, so the current media id is cleared
        // before each one.
        mcpVars.currentMediaId = "";
        // Signs in with fixed credentials; getString below throws JSONException if the reply has
        // no token, which fails setUp.
        JSONObject user = Sc.getQuateVoToken(RuntimeEnvironment.getApplication(), "anna@example.org", "listen4ever");
        // Both the user object and its token go into Luser's static fields, where the screens read
        // the signed-in account.
        Luser.user = user;
        Luser.token = user.getString("token");
    }

    /** Runs main-looper work until the condition holds; Volley and Picasso answer from their threads. */

    static String text(Activity a, int id) {
        // A missing id throws NullPointerException and a view that is not a TextView throws
        // ClassCastException, so either fails the test.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The track's details as the list's "details" item opens them, its metadata from the stand-in. */
    static DetailsActivity trackDetails(String path) throws Exception {
        // Utils.getUrl returns the body directly, so the metadata is complete before the activity
        // starts.
        MediaMetadataCompat mmc = MediaHelper.buildFromJSON(new JSONObject(Utils.getUrl(Sc.getTrackInfo(path))), "popular", 0, 1);
        // The intent below carries only the media id, so the metadata is placed in
        // mcpVars.mainResults first, where the screen can find it by that id.
        mcpVars.mainResults.add(mmc);
        Intent open = new Intent().putExtra("id", mmc.getDescription().getMediaId());
        // setup() runs create, start, postCreate, resume and visible, so the activity is laid out
        // on return; content loaded over the network may still be pending.
        return Robolectric.buildActivity(DetailsActivity.class, open).setup().get();
    }

    /** Taps a row of the track's actions, the content's second child (the stats, first, share tvcomments). */
    static void clickRow(Activity a, int id) {
        ((View) ((ViewGroup) a.findViewById(R.id.llContent)).getChildAt(1).findViewById(id).getParent()).performClick();
    }

    @Test
    public void trackShowsTagsAndTracklist() throws Exception {
        DetailsActivity a = trackDetails("mirasol/sol-sessions-01");
        ViewGroup content = a.findViewById(R.id.llContent);
        // Tags and tracklist arrive separately, so the wait needs both the second tag and the
        // tracklist row tagged acr-3; asserting earlier could see only part of the content.
        Device.idleUntil(() -> ((ViewGroup) a.findViewById(R.id.flTags)).getChildCount() == 2 && content.findViewWithTag("acr-3") != null);

        assertEquals("Sol Sessions 01", text(a, R.id.tvTitle));
        assertEquals("Mira Sol", text(a, R.id.tvSubtitle));
        // Index 1 is the second tag, present because the wait required exactly two children.
        assertEquals("sol", ((TextView) ((ViewGroup) a.findViewById(R.id.flTags)).getChildAt(1)).getText());
        assertEquals(2, ((ViewGroup) a.findViewById(R.id.flTagedArtists)).getChildCount());
        assertTrue(((TextView) content.findViewWithTag("acr-1")).getText().toString().contains("Kaito - Tokyo Drift"));
        // the tracklist stands before the description, the content's last child
        LinearLayout trackList = (LinearLayout) content.findViewWithTag("acr-0").getParent();
        // With the description last, the tracklist's container must sit one before it: with 6
        // children it must be at index 4.
        assertEquals(content.getChildCount() - 2, content.indexOfChild(trackList));
    }

    @Test
    public void playNextQueuesTheTrack() throws Exception {
        DetailsActivity a = trackDetails("mirasol/morning-tide");
        // The tap sends its command as a started-service intent, which Robolectric records rather
        // than delivers.
        clickRow(a, R.id.tvplaynext);

        // getNextStartedService takes the oldest recorded service intent; null here means no
        // command was sent, and the next line throws.
        Intent cmd = shadowOf(a).getNextStartedService();
        assertEquals(MusicService.class.getName(), cmd.getComponent().getClassName());
        assertEquals("at.quatevo.android.ACTION_CMD", cmd.getAction());
        assertEquals("CMD_ADD_TO_QUEUE", cmd.getStringExtra("CMD_NAME"));
        assertEquals("101", cmd.getStringExtra("id"));
        // getIntExtra falls back to 0 when pos is absent, so expecting 1 checks that the position
        // was actually sent.
        assertEquals(1, cmd.getIntExtra("pos", 0));
    }

    @Test
    public void artistPageShowsCountsAndFollows() throws Exception {
        DetailsActivity track = trackDetails("nordlicht/polar-light");
        // The artist-info row starts another DetailsActivity; Robolectric only records that start,
        // so the test builds the user page from the recorded intent itself.
        clickRow(track, R.id.tvartistinfo);
        Intent open = shadowOf(track).getNextStartedActivity();
        DetailsActivity a = Robolectric.buildActivity(DetailsActivity.class, open).setup().get();
        // The counts' views exist only once the user info has loaded, so the tracks count's view
        // marks the page as ready.
        Device.idleUntil(() -> a.findViewById(R.id.tvtracksvalue) != null);

        assertEquals("Nordlicht", text(a, R.id.tvTitle));
        assertEquals("Linz, Austria", text(a, R.id.tvExtra));
        assertEquals("1", text(a, R.id.tvfollowersvalue));
        assertEquals("0", text(a, R.id.tvlikesvalue));
        // The track count is only checked to be positive, since it depends on how many tracks the
        // data holds.
        assertTrue(Integer.parseInt(text(a, R.id.tvtracksvalue)) > 0);
        assertEquals(a.getString(R.string.follow), text(a, R.id.tvfollow));

        a.findViewById(R.id.ll_follow).performClick();
        // The label switches to the following string only after the follow request is answered,
        // hence the wait.
        Device.idleUntil(() -> text(a, R.id.tvfollow).equals(a.getString(R.string.following)));
        // Re-fetches the user info to confirm the follow was stored, not only shown.
        assertTrue(new JSONObject(Utils.getUrl(Sc.getUserInfoUrl("nordlicht"))).getBoolean("following"));
    }

    /** The children of the content that hold a view of that id. */
    static int holding(Activity a, int id) {
        ViewGroup content = a.findViewById(R.id.llContent);
        int n = 0;
        // Counts children, not views: a child holding the id adds 1 however many matching views it
        // contains, so a row built twice gives 2.
        for (int i = 0; i < content.getChildCount(); i++) n += content.getChildAt(i).findViewById(id) != null ? 1 : 0;
        return n;
    }

    @Test
    public void returningFromAnEditShowsTheRowsOnce() throws Exception {
        MediaMetadataCompat mmc = MediaHelper.buildFromJSON(new JSONObject(Utils.getUrl(Sc.getTrackInfo("anna/kitchen-radio"))), "popular", 0, 1);
        mcpVars.mainResults.add(mmc);
        // Unlike trackDetails, this keeps the ActivityController so the test can drive the
        // activity's lifecycle.
        ActivityController<DetailsActivity> track = Robolectric.buildActivity(DetailsActivity.class,
                new Intent().putExtra("id", mmc.getDescription().getMediaId())).setup();
        // Kept so the wait below can tell, by identity, when the screen has rebuilt its content.
        View stats = ((ViewGroup) track.get().findViewById(R.id.llContent)).getChildAt(0);
        clickRow(track.get(), R.id.tvedit); // the track's edit page, in the browser
        // The lifecycle an activity passes through when another screen covers it and then closes.
        track.pause().stop().restart().resume();
        // The first child differs only once the content has been rebuilt after the resume.
        Device.idleUntil(() -> ((ViewGroup) track.get().findViewById(R.id.llContent)).getChildAt(0) != stats);
        // Exactly one child may hold the stats and one the actions after the rebuild; 2 would mean
        // the old rows stayed beside the new ones.
        assertEquals(1, holding(track.get(), R.id.tvplays));
        assertEquals(1, holding(track.get(), R.id.tvedit));

        clickRow(track.get(), R.id.tvartistinfo);
        ActivityController<DetailsActivity> user = Robolectric.buildActivity(DetailsActivity.class, shadowOf(track.get()).getNextStartedActivity()).setup();
        // The user page's rows load after setup, so the edit-profile row is awaited before it is
        // tapped.
        Device.idleUntil(() -> user.get().findViewById(R.id.ll_edit_profile) != null);
        View actions = ((ViewGroup) user.get().findViewById(R.id.llContent)).getChildAt(0);
        user.get().findViewById(R.id.ll_edit_profile).performClick(); // the profile's edit page
        user.pause().stop().restart().resume();
        Device.idleUntil(() -> ((ViewGroup) user.get().findViewById(R.id.llContent)).getChildAt(0) != actions);
        // As with the track, the follow row must appear once after returning.
        assertEquals(1, holding(user.get(), R.id.tvfollow));
    }

    @Test
    public void linkOpensTheTrack() throws Exception {
        // A VIEW intent with a track's web address, the form in which a tapped link arrives.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://quatevo.at/kaito/tokyo-drift"));
        Activity link = Robolectric.buildActivity(ParseLinkActivity.class, view).setup().get();
        // ParseLinkActivity starts DetailsActivity during setup; the recorded intent is then built
        // into the screen.
        Intent open = shadowOf(link).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), open.getComponent().getClassName());

        DetailsActivity a = Robolectric.buildActivity(DetailsActivity.class, open).setup().get();
        // The title is empty until the track is fetched, so a non-empty title marks the load.
        Device.idleUntil(() -> text(a, R.id.tvTitle).length() > 0);
        assertEquals("Tokyo Drift", text(a, R.id.tvTitle));
        assertEquals("Kaito", text(a, R.id.tvSubtitle));
    }
}
