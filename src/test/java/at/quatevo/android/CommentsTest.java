/*
 * Robolectric tests of CommentsActivity, reached the way a user reaches it: setUp reuses
 * DetailsTest's setup, opens a track's details, clicks its comments row and starts the activity
 * from the intent the details screen fired. Each test then acts on list rows or dialogs. It checks
 * what the server holds by reading the comments url directly with held(). The player position set
 * in setUp is what a new comment is stamped with.
 */
package at.quatevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.OffsetDateTime;

import at.quatevo.android.ui.CommentsActivity;
import at.quatevo.android.ui.CommentsAdapter;
import at.quatevo.android.ui.DetailsActivity;
import at.quatevo.android.utils.Sc;
import at.quatevo.android.utils.Utils;
import at.quatevo.android.utils.mcpVars;

/** A track's comments, opened from its details, against the stand-in API (signed in as anna). */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {
    private CommentsActivity a;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        new DetailsTest().setUp();
        // 95000 ms of playback, so a posted comment must carry 95 seconds.
        mcpVars.currentPosition = 95000;
        DetailsActivity details = DetailsTest.trackDetails("mirasol/morning-tide");
        DetailsTest.clickRow(details, R.id.tvcomments);
        // The intent that the details activity started is captured and used to build
        // CommentsActivity and run it through its lifecycle.
        a = Robolectric.buildActivity(CommentsActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
        list = a.findViewById(R.id.rvData);
        // Loading is asynchronous; three rows means the two comments and the one reply are bound.
        Device.idleUntil(() -> list.getAdapter() != null && list.getChildCount() == 3);
    }

    /** The stand-in's comments of the track, each with its replies. */
    private static JSONArray held() throws Exception {
        // Read with Utils.getUrl rather than getJsonArray, so HttpCache cannot answer with an
        // older copy.
        return new JSONArray(Utils.getUrl(Sc.apiHost + "/mirasol/morning-tide/comments/"));
    }

    private void write(String text) throws Exception {
        // Fills the message field of the most recent dialog and confirms it, which sends the text.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.edtMessage)).setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void listsCommentsWithReplies() {
        assertEquals(3, list.getAdapter().getItemCount());
        // findViewById on the activity finds the first row's views: the first comment, with its
        // position shown as 2:00.
        assertEquals("Love the build at two minutes!", DetailsTest.text(a, R.id.title));
        assertEquals("2:00", DetailsTest.text(a, R.id.duration));
        // Row 1 is the reply, placed directly under its comment.
        assertEquals("Thank you!", ((android.widget.TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void aRowBoundAgainShowsOnlyTheNewCommentsDeletePositionAndTime() {
        CommentsAdapter adapter = (CommentsAdapter) list.getAdapter();
        // rows as the list recycles them: anna's own comment's row gets Mira Sol's reply (made at
        // noon, GMT+1), and the row of Kaito's comment without a position gets anna's at 2:00
        CommentsAdapter.ItemViewHolder own = (CommentsAdapter.ItemViewHolder) list.findViewHolderForAdapterPosition(0);
        // Rebinding a holder that showed another item: every field must be reset, so a delete
        // button or time left from the previous item would fail the checks.
        adapter.bindViewHolder(own, 1);
        assertEquals(View.GONE, own.mDelete.getVisibility());
        long noon = OffsetDateTime.parse("2024-03-04T12:00+01:00").toInstant().toEpochMilli();
        assertEquals(DateUtils.getRelativeTimeSpanString(noon).toString(), own.mTimestamp.getText().toString());

        CommentsAdapter.ItemViewHolder kaitos = (CommentsAdapter.ItemViewHolder) list.findViewHolderForAdapterPosition(2);
        adapter.bindViewHolder(kaitos, 0);
        TextView position = kaitos.itemView.findViewById(R.id.duration);
        // The position view that was hidden for the previous item must be shown again when the new
        // item has a position.
        assertTrue(position.isShown());
        assertEquals("2:00", position.getText().toString());
    }

    @Test
    public void postsACommentAtThePlayersPosition() throws Exception {
        a.findViewById(R.id.fab).performClick();
        // After the text is posted, the list grows to 4 rows and the new comment is third in the
        // server's list.
        write("Timed one");
        Device.idleUntil(() -> list.getAdapter().getItemCount() == 4);
        JSONObject posted = held().getJSONObject(2);
        assertEquals("Timed one", posted.getString("comment"));
        // The 95000 ms from setUp, stored in seconds.
        assertEquals(95, posted.getInt("comment_position"));
    }

    @Test
    public void repliesUnderTheComment() throws Exception {
        // Reply on the third row; it must appear under the server's second comment.
        list.getChildAt(2).findViewById(R.id.tvReply).performClick();
        write("Thanks Kaito");
        Device.idleUntil(() -> list.getAdapter().getItemCount() == 4);
        assertEquals("Thanks Kaito", held().getJSONObject(1).getJSONArray("replies").getJSONObject(0).getString("comment"));
    }

    @Test
    public void deletesOwnCommentAfterAsking() throws Exception {
        // Deleting the first comment also drops its reply, so the list goes from 3 rows to 1 and
        // the server keeps one comment.
        list.getChildAt(0).findViewById(R.id.tvDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idleUntil(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(1, held().length());
        assertTrue(held().getJSONObject(0).getString("comment").startsWith("Great groove"));
    }
}
