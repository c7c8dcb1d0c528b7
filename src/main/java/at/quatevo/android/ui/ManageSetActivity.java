/*
 * Edits a playlist, called a set here: it lists the set's tracks, lets the user drag to reorder
 * and swipe to remove, and sends each change to set_ajax_edit.php with Volley. The tracks come
 * from mcpVars.mMusicListByGenre under "playlist" and are shown through MmcAdapter with an
 * ItemTouchHelper. onItemMove swaps two tracks and, 100 ms after the last move, sortPlaylistVolley
 * posts the whole order. onItemDismiss removes a track at once but posts the server delete only
 * after 3.5 s, unless its Undo action puts the track back first.
 */
package at.quatevo.android.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import at.quatevo.android.R;
import at.quatevo.android.itrv.MmcAdapter;
import at.quatevo.android.itrv.OnStartDragListener;
import at.quatevo.android.itrv.SimpleItemTouchHelperCallback;
import at.quatevo.android.utils.Luser;
import at.quatevo.android.utils.Sc;
import at.quatevo.android.utils.Utils;
import at.quatevo.android.utils.mcpVars;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.matomo.sdk.Tracker;
import org.matomo.sdk.extra.TrackHelper;

public class ManageSetActivity extends AppCompatActivity implements OnStartDragListener {

    private RecyclerView mRecyclerView;
    private MmcAdapter adapter;
    private List<MediaMetadataCompat> data;
    /**
     * Media id of the set from the "id" extra; the set id sent to the server is the part after the
     * first "/" up to the next "/" or "-", so "set/42-mix" gives "42". Without an "id" extra it
     * stays empty and no list is bound.
     */
    String mMediaId = "";

    private ItemTouchHelper mItemTouchHelper;
    private boolean toSave;
    /**
     * Debounce handler for sortPlaylist, created on the first move; both handlers are made on the
     * UI thread, so their runnables run there.
     */
    Handler handler;
    Handler deleteHandler;
    /**
     * The last Undo snackbar: SnackbarManager holds a queued one only weakly, so without this a
     * swipe while another snackbar shows could lose its Undo to garbage collection.
     */
    private Snackbar undoSnackbar;
    /**
     * Posted by onItemMove; removing it before each repost leaves at most one sort pending.
     */
    Runnable sortPlaylist = new Runnable() {
        @Override
        public void run() {
            sortPlaylistVolley();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_set);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // loadData is the only path that sets data and the adapter.
        if (getIntent().hasExtra("id"))
            loadData(getIntent().getStringExtra("id"));

        if (getIntent().hasExtra("title"))
            setTitle(String.format("%s: %s", getResources().getString(R.string.edit), Utils.capitalize(getIntent().getStringExtra("title"))));

        Tracker t = ((mcpVars) getApplication()).getTracker();

        // Screen view
        TrackHelper.track().screen("/" + Utils.getActivityName(this)).title(getTitle().toString()).with(t);

    }

    private void loadData(String mediaId) {
        mMediaId = mediaId;
        // Swaps and removals below act on this list object itself.
        data = mcpVars.mMusicListByGenre.get("playlist");

        bindData();
    }

    private void bindData() {
        // Skips binding when the activity is already closing.
        if (isFinishing())
            return;

        adapter = new MmcAdapter(this, this, data);
        if (mRecyclerView == null)
            mRecyclerView = (RecyclerView) findViewById(R.id.rvData);

        mRecyclerView.setAdapter(adapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        // The callback is built over the adapter; mItemTouchHelper must be set here before
        // onStartDrag can begin a drag.
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(adapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);
    }


    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Starts a drag on the given row at once through the helper bound in bindData.
        mItemTouchHelper.startDrag(viewHolder);
    }

    public void onItemMove(final int fromPosition, final int toPosition) {
        Utils.l("itemMove:" + fromPosition + ":" + toPosition);
        // A move onto the same position changes nothing and schedules no upload.
        if (fromPosition == toPosition)
            return;

        // Collections.swap exchanges only the two entries, which equals a move when the positions
        // are adjacent: [A,B,C] with 0 to 1 gives [B,A,C]. toSave records that the order changed.
        Collections.swap(data, fromPosition, toPosition);
        toSave = true;

        // Each new move cancels the pending sort, so three moves 50 ms apart produce one request
        // 100 ms after the last, carrying the final order.
        if (handler == null)
            handler = new Handler();
        else
            handler.removeCallbacks(sortPlaylist);

        handler.postDelayed(sortPlaylist, 100);
    }

    /**
     * Sends the track that a swipe took out of data at deletePosition.
     */
    private Runnable deleteRunnable(final int deletePosition, final MediaMetadataCompat deleted) {
        return new Runnable() {
            @Override
            public void run() {
                Utils.l("toDelete:" + deletePosition);
                deleteTrackFromPlaylistVolley(deleted.getDescription().getMediaId(), mMediaId);
            }
        };
    }

    /**
     * The server delete waits 3.5 s so that Undo on the snackbar can cancel the pending runnable
     * first. Each swipe has its own runnable and Undo, so swipes close together each delete their
     * own track.
     */
    public void onItemDismiss(final int deletePosition) {
        // The removed track is kept both for the delete runnable and for Undo.
        final MediaMetadataCompat deleted = data.remove(deletePosition);
        // The runnable captures the track itself, so it deletes that media id even if the list
        // shifts before it runs.
        final Runnable deleteRunnable = deleteRunnable(deletePosition, deleted);
        undoSnackbar = Snackbar.make(mRecyclerView, R.string.track_removed_from_set, Snackbar.LENGTH_LONG)
                .setAction(R.string.undo, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancels only this swipe's delete; deletes pending from other swipes
                        // still run.
                        if (deleteHandler != null)
                            deleteHandler.removeCallbacks(deleteRunnable);
                        // The track returns to its old index in both data and the adapter, and
                        // notifyItemInserted shows the row again.
                        data.add(deletePosition, deleted);
                        adapter.add(deletePosition, deleted);
                        adapter.notifyItemInserted(deletePosition);

                    }
                });
        undoSnackbar.show();

        if (deleteHandler == null)
            deleteHandler = new Handler();

        deleteHandler.postDelayed(deleteRunnable, 3500);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts like the back key.
        if (item != null && item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Deletes one track from a set. The parameters go out twice: appended to the authenticated URL
     * through Utils.hashMapToQuery and as the POST body through getParams. With itemMid "987" and
     * playlistMid "set/42-mix" they are action deleteentry, id 987 and set_id 42. A playlistMid
     * without "/" throws in the split, and the catch below logs it.
     */
    public void deleteTrackFromPlaylistVolley(final String itemMid, final String playlistMid) {
        try {
            final Map<String, String> params = new HashMap<>();

            params.put("action", "deleteentry");
            params.put("id", itemMid); //only the track id
            params.put("set_id", playlistMid.split("/")[1].split("-")[0]); //only the playlist id

            String link = Sc.getAuthUrl(Sc.apiHost + "/set_ajax_edit.php") + "&" + Utils.hashMapToQuery(params);
            Utils.l(link);

            StringRequest postRequest = new StringRequest(Request.Method.POST, link,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Any success response shows the saved toast whatever its text; errors
                            // are only logged.
                            Toast.makeText(ManageSetActivity.this, getString(R.string.saved), Toast.LENGTH_SHORT).show();
                            Utils.l("success:" + response);

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Utils.l("fail: " + error.getMessage());
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    return params;
                }
            };

            mcpVars.sInstance.addToRequestQueue(postRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the full current order of data as comma-separated media ids, for example "a,b,c", with
     * the user's key and secret, all in the POST body only. data is read when the debounced
     * runnable fires, so the request carries the order after every move made so far.
     */
    public void sortPlaylistVolley() {
        String link = Sc.apiHost + "/set_ajax_edit.php";
        link = Sc.getAuthUrl(link);

        final Map<String, String> params = new HashMap<>();

        params.put("action", "sort");

        List<String> ids = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            Utils.l(data.get(i).getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
            ids.add(data.get(i).getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
        }

        params.put("track_ids", TextUtils.join(",", ids));
        params.put("set_id", mMediaId.split("/")[1].split("-")[0]);
        params.put("key", Luser.user.optString("key"));
        params.put("secret", Luser.user.optString("secret"));


        // key and secret stay out of the log
        Utils.l("sort: set_id=" + params.get("set_id") + " track_ids=" + params.get("track_ids"));
        link = Sc.getAuthUrl(link);

        StringRequest postRequest = new StringRequest(Request.Method.POST, link,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Same handling as the delete request: a toast on any success, a log line
                        // on failure.
                        Toast.makeText(ManageSetActivity.this, getString(R.string.saved), Toast.LENGTH_SHORT).show();
                        Utils.l("success:" + response);

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Utils.l("fail: " + error.getMessage());
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };

        // Queued on the app-wide Volley queue held by mcpVars.sInstance.
        mcpVars.sInstance.addToRequestQueue(postRequest);
    }
}
