/*
 * Shows the comments for one media item and lets the user add, reply to and delete them. onCreate
 * looks up the item's metadata from the "id" extra and starts getData, which fetches the comment
 * array, flattens replies under their parents in flattenData and shows them through bindData.
 * postComment and deleteComment send POST requests to the same item endpoint and call getData
 * again whether or not the request succeeded. The artwork is loaded through a Picasso target whose
 * Palette result picks the colour that setAllBgs applies to the app bar. The fields mmc, position
 * and darkColor are shared by all these steps.
 */
package at.quatevo.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.palette.graphics.Palette;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import at.quatevo.android.R;
import at.quatevo.android.utils.Luser;
import at.quatevo.android.utils.Sc;
import at.quatevo.android.utils.ScConst;
import at.quatevo.android.utils.Utils;
import at.quatevo.android.utils.mcpVars;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.wasabeef.recyclerview.animators.FadeInDownAnimator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.matomo.sdk.Tracker;
import org.matomo.sdk.extra.TrackHelper;

/**
 * Activity holding the comment list, the add or reply dialog and the delete flow for the item
 * named by the intent's "id" extra.
 */
public class CommentsActivity extends AppCompatActivity {

    /**
     * Playback position in milliseconds from the "currentPosition" extra; postComment divides it
     * by 1000, so 95000 is sent as "95".
     */
    long position = 0;

    /**
     * Colour last applied by setAllBgs, first taken from the "color" extra or the branding
     * default.
     */
    private int darkColor;
    /**
     * Most recently built comment dialog; the OK listener reads the message and checkbox from this
     * field rather than from its dialog argument.
     */
    private AlertDialog commentDialog;
    /**
     * Replaced with a new adapter on every bindData call; the click listener reads items from
     * whichever adapter is current.
     */
    private CommentsAdapter mCommentsAdapter;
    /**
     * Created only once so that repeated refreshes do not stack extra dividers on the
     * RecyclerView.
     */
    private DividerItemDecoration decoration;
    private LinearLayoutManager mLayoutManager;

    /**
     * Held in a field so the target stays strongly reachable while Picasso loads, since Picasso
     * holds targets only weakly.
     */
    private Target ivAppBarTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bmp, Picasso.LoadedFrom from) {
            try {
                Utils.l("onloaded: ");
                ImageView iv = ((ImageView) CommentsActivity.this.findViewById(R.id.ivAppBar));
                iv.setImageBitmap(bmp);
                // The fade-in runs only when no metadata is set; otherwise the bitmap is shown
                // without animation.
                if (mmc==null) {
                    Animation animation = AnimationUtils.loadAnimation(CommentsActivity.this, R.anim.fade_in);
                    animation.setDuration(1000);
                    iv.startAnimation(animation);
                }
                iv.setVisibility(View.VISIBLE);
                // Palette works asynchronously, so the colour is applied later, with a fallback
                // chain: dark swatch, else a colour derived from the item title, else the branding
                // colour.
                Palette.from(bmp)
                        .generate(new Palette.PaletteAsyncListener() {
                            @Override
                            public void onGenerated(Palette palette) {
                                Palette.Swatch swatch = Utils.getDarkColorSwatch(palette);
                                if (swatch==null) {
                                    if (mmc!=null) {
                                        // This local shadows the field; setAllBgs stores the
                                        // chosen value into the field.
                                        int darkColor = getResources().getColor(Utils.getHoloColor(mmc.getDescription().getTitle()));
                                        setAllBgs(darkColor);
                                    } else {
                                        setAllBgs(CommentsActivity.this.getResources().getColor(R.color.tv_branding));
                                    }
                                } else {
                                    int darkColor = swatch.getRgb();
                                    setAllBgs(darkColor);
                                }

                            }
                        });
            }
            catch (Exception ex) {
                // Any exception while showing the bitmap is printed and swallowed, which leaves
                // the colours set in onCreate in place.
                ex.printStackTrace();
            }
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            // A failed load uses the same fallback as a missing swatch, so the app bar still gets
            // a colour tied to the title.
            Utils.l("onfailed: ");
            if (mmc!=null) {
                int darkColor = getResources().getColor(Utils.getHoloColor(mmc.getDescription().getTitle()));
                setAllBgs(darkColor);
            } else {
                setAllBgs(getResources().getColor(R.color.tv_branding));
            }
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };

    /**
     * Metadata for the current item; every request URL is built from its "permalink" and
     * "tpermalink" strings.
     */
    MediaMetadataCompat mmc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try {
            // If no metadata matches the id, the getString call inside getData throws and this
            // catch swallows it; the mmc check further down then finishes the activity.
            String mediaId = getIntent().getStringExtra("id");
            mmc = mcpVars.getMMCByMediaId(mediaId);
            getData();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        // A colour passed by the caller overrides the default dark branding colour.
        if (getIntent().hasExtra("color")) {
            darkColor = getIntent().getIntExtra("color", getResources().getColor(R.color.tv_branding_dark));
        } else {
            darkColor = getResources().getColor(R.color.tv_branding_dark);
        }
        setAllBgs(darkColor);

        if (getIntent().hasExtra("currentPosition")) {
            position = getIntent().getLongExtra("currentPosition", 0);
        }

        // A "comment" extra opens the top-level comment dialog straight away, at the passed
        // position.
        if (getIntent().hasExtra("comment")) {
            createAddCommentDialog(0, position);
        }

        // The add button is shown only to logged-in users; other users can still read the list.
        if (Luser.isLoggedIn()) {
            FloatingActionButton fab = findViewById(R.id.fab);
            fab.show();
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createAddCommentDialog(0, position);
                }
            });
        }

        AppBarLayout appbar = ((AppBarLayout) findViewById(R.id.app_bar));
        //Square app bar: height equals screen width
        int height = getResources().getDisplayMetrics().widthPixels;
        ((CoordinatorLayout.LayoutParams) appbar.getLayoutParams()).height = height;

        // Returning here also skips the analytics call, which would otherwise read from the null
        // metadata.
        if (mmc ==null) {
            finish();
            return;
        }
        else {
            String url = mmc.getString(MediaMetadataCompat.METADATA_KEY_ART_URI);
            // Requests a larger artwork size by swapping the size tokens, e.g. ".../w500/a.jpg"
            // becomes ".../w1000/a.jpg"; any "h500" becomes "h1000".
            url = url.replace("/w500", "/w1000");
            url = url.replace("h500", "h1000");
            Picasso.get()
                    .load(url)
                    .into(ivAppBarTarget);
        }

        //////analytics
        Tracker t = ((mcpVars) getApplication()).getTracker();
        // Records a screen view at "/" plus the activity name, titled "artist - title".
        TrackHelper.track().screen("/"+Utils.getActivityName(this)).title(
                mmc.getString(MediaMetadataCompat.METADATA_KEY_ARTIST)
                        + " - " +
                        mmc.getString(MediaMetadataCompat.METADATA_KEY_TITLE)).with(t);
    }

    /**
     * Convenience overload that passes true for animate.
     */
    public void setAllBgs(int darkColor) {
        setAllBgs(darkColor, true);
    }

    /**
     * Applies the colour to both scrims and the toolbar background and stores it in darkColor for
     * later use.
     */
    public void setAllBgs(int darkColor, boolean animate) {
        ((CollapsingToolbarLayout) findViewById(R.id.toolbar_layout)).setContentScrimColor(darkColor);
        ((CollapsingToolbarLayout) findViewById(R.id.toolbar_layout)).setStatusBarScrimColor(darkColor);
        findViewById(R.id.toolbar_layout).setBackgroundColor(darkColor);
        this.darkColor = darkColor;

        // The action bar gets a gradient from transparent at the bottom to the colour at the top;
        // the mask keeps RGB and caps alpha at 0x90, so 0xFF123456 becomes 0x90123456, which is
        // about 56% opaque.
        getSupportActionBar().setBackgroundDrawable(new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                new int[] {0, darkColor&0x90ffffff}));
    }

    /**
     * A replyTo of 0 means a top-level comment; otherwise it is the parent comment id. The
     * position is in milliseconds and is shown in the title through formatDuration.
     */
    private void createAddCommentDialog(final int replyTo, final long position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.scAppThemeDialog);
        // Get the layout inflater
        LayoutInflater inflater = this.getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(inflater.inflate(R.layout.new_comment_dialog, null))
                // Add action buttons
                .setTitle(this.getString((replyTo==0) ? (R.string.write_comment_at) : (R.string.reply), Utils.formatDuration(position)))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Reads the text from the commentDialog field, which holds this dialog
                        // because the field is assigned before show.
                        String comment = ((EditText) commentDialog.findViewById(R.id.edtMessage)).getText().toString();
                        boolean timed = ((CheckBox) commentDialog.findViewById(R.id.cbTimedComment)).isChecked();
                        // An unticked checkbox sends position 0, which posts the comment without a
                        // timestamp.
                        postComment(comment, replyTo, timed ? position : 0);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        // The views are looked up only after show(), because the dialog installs its content view
        // at that point.
        commentDialog = builder.create();
        commentDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        commentDialog.show();

        // Both branches clear the text and tick the checkbox; a reply also disables the box, so
        // every reply is sent with the position.
        if (replyTo>0) {
            ((EditText) commentDialog.findViewById(R.id.edtMessage)).setText("");
            ((CheckBox) commentDialog.findViewById(R.id.cbTimedComment)).setText("timed comment");
            commentDialog.findViewById(R.id.cbTimedComment).setEnabled(false);
            ((CheckBox) commentDialog.findViewById(R.id.cbTimedComment)).setChecked(true);
        } else {
            ((EditText) commentDialog.findViewById(R.id.edtMessage)).setText("");
            ((CheckBox) commentDialog.findViewById(R.id.cbTimedComment)).setText("timed comment");
            commentDialog.findViewById(R.id.cbTimedComment).setEnabled(true);
            ((CheckBox) commentDialog.findViewById(R.id.cbTimedComment)).setChecked(true);
        }
    }

    /**
     * Builds apiHost/permalink/tpermalink/comment/, passes it through getAuthUrl and appends the
     * fields as a query after "&". The same map is also returned by getParams as the POST body.
     */
    private void postComment(String comment, final int replyTo, long lposition) {
        String url;
        url = Sc.apiHost + "/" +
                mmc.getString("permalink") +
                "/" +
                mmc.getString("tpermalink") +
                "/comment/";
        url = Sc.getAuthUrl(url);

        final Map<String, String> params = new HashMap<String, String>();
        params.put("comment", comment);
        // The parent field is sent only for replies; a top-level comment omits it.
        if (replyTo > 0) {
            params.put("parent", Integer.toString(replyTo));
        }
        // Converts milliseconds to whole seconds by integer division, e.g. 95500 becomes "95", and
        // 0 stays 0 for an untimed comment.
        params.put(ScConst.comment_position, Long.toString(lposition/1000));
        String query = Utils.hashMapToQuery(params);
        url += ("&"+query);

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        // Refetches the list so the new comment appears; the error path refetches
                        // too, which keeps the list in step with the server.
                        getData();
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(CommentsActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
                        getData();
                    }
                }
        )
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError
            {

                // Returns the map captured above, so the body matches the query already appended
                // to the URL.
                return params;
            }

        };

        // Sent through the application-wide request queue, like the other requests here.
        mcpVars.sInstance.addToRequestQueue(postRequest);

    }

    /**
     * Fetches the comment array for the current item with a GET request. A non-empty result is
     * passed to bindData, and an empty one shows the "no comments" text in place of the list.
     * Called after every post or delete.
     */
    public void getData() {
        String url;
        url = Sc.apiHost + "/" +
                mmc.getString("permalink") +
                "/" +
                mmc.getString("tpermalink") +
                "/comments/";
        url = Sc.getAuthUrl(url);
        Utils.l(url);
        JsonArrayRequest jsArrayRequest = new JsonArrayRequest
                (Request.Method.GET, url,null ,
                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                // The two views are toggled together, so exactly one of the list
                                // and the empty message is visible.
                                if (response.length()>0) {
                                    findViewById(R.id.tvNoComments).setVisibility(View.GONE);
                                    findViewById(R.id.rvData).setVisibility(View.VISIBLE);
                                    bindData(response);
                                } else {
                                    findViewById(R.id.tvNoComments).setVisibility(View.VISIBLE);
                                    findViewById(R.id.rvData).setVisibility(View.GONE);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // On error only a toast is shown, and the list keeps whatever it
                                // displayed before.
                                Toast.makeText(CommentsActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
                            }
                        });

        mcpVars.sInstance.addToRequestQueue(jsArrayRequest);
    }

    /**
     * Rebuilds the list from scratch on each refresh with a new adapter and layout manager; only
     * the divider is reused.
     */
    private void bindData(JSONArray response) {
        List<JSONObject> data = flattenData(response);
        Utils.l(response);
            mCommentsAdapter = new CommentsAdapter(this, data, clickListener);

            RecyclerView recyclerView = findViewById(R.id.rvData);
            recyclerView.setAdapter(mCommentsAdapter);

            mLayoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(mLayoutManager);

        // Adding the decoration on each refresh would draw one more divider per item each time,
        // hence the null guard.
        if (decoration==null) {
            decoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
            recyclerView.addItemDecoration(decoration);
        }

            recyclerView.setItemAnimator(new FadeInDownAnimator());
            // Runs the layout animation again so the rebuilt list animates in.
            recyclerView.scheduleLayoutAnimation();
    }

    /**
     * Turns the nested response into one flat list: each top-level comment gets "reply" 0 and is
     * followed by its replies, which get "reply" set to the parent id. For example, [{id 5,
     * replies [{id 7}]}] becomes [5 with reply 0, 7 with reply 5]. It changes the response objects
     * in place.
     */
    private List<JSONObject> flattenData(JSONArray response) {
        List<JSONObject> returnList = new ArrayList<>();
        for (int i = 0; i<response.length(); i++) {
            try {
                JSONObject obj = response.optJSONObject(i);
                obj.put("reply", 0);
                returnList.add(obj);
                JSONArray arr = obj.optJSONArray(ScConst.replies);
                if (arr!=null && arr.length()>0) {
                    for (int j=0; j<arr.length(); j++) {
                        JSONObject obj2 = arr.optJSONObject(j);
                        obj2.put("reply", obj.optInt("id"));
                        returnList.add(obj2);
                    }
                }
            }
            catch (JSONException ex) {
                // A JSONException drops the rest of that top-level item's replies, and the loop
                // goes on with the next item.
                ex.printStackTrace();
            }
        }
        return returnList;
    }

    /**
     * Handles the reply and delete buttons on list rows, looking each row up by adapter position.
     */
    private CommentsAdapter.ItemViewHolder.IItemHolderClicks clickListener = new CommentsAdapter.ItemViewHolder.IItemHolderClicks() {

        @Override
        public void onReplyClick(View v, int position) {
            JSONObject comment = mCommentsAdapter.getItem(position);
            int id = comment.optInt("id");
            // A reply to a reply is attached to the top-level parent, e.g. item 7 with reply 5
            // gives replyTo 5; a top-level item uses its own id.
            int replyTo = comment.optInt("reply") > 0 ? comment.optInt("reply") : id;
            // The stored position is in seconds and the dialog expects milliseconds, so 95 becomes
            // 95000.
            int commentPos = comment.optInt(ScConst.comment_position, 0) * 1000;
            createAddCommentDialog(replyTo, commentPos);
        }

        @Override
        public void onDeleteClick(View v, int position) {
            JSONObject comment = mCommentsAdapter.getItem(position);
            final int id = comment.optInt("id");
            // Deletion goes through a confirmation dialog before any request is sent.
            showDeleteDialog(id);
        }
    };

    /**
     * Asks for confirmation and calls deleteComment only on the positive button.
     */
    private void showDeleteDialog(final int id) {
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.delete))
                .setMessage(this.getString(R.string.are_you_sure))
                // Specifying a listener allows you to take an action before dismissing the dialog.
                // The dialog is automatically dismissed when a dialog button is clicked.
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteComment(id);
                    }
                })

                // A null listener allows the button to dismiss the dialog and take no further action.
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * Posts to the same endpoint as postComment, with the id and action "delete" sent only in the
     * body from getParams, not in the URL. The list is refetched after success or failure.
     */
    private void deleteComment(final int id) {
        String url;
        url = Sc.apiHost + "/" +
                mmc.getString("permalink") +
                "/" +
                mmc.getString("tpermalink") +
                "/comment/";
        url = Sc.getAuthUrl(url);

        final Map<String, String> params = new HashMap<String, String>();
        params.put("id", Integer.toString(id));
        params.put("action", "delete");

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        Utils.l("obj:" + response);
                        getData();
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Logs the error message before the toast; the list is then reloaded so it
                        // matches the server state.
                        Utils.l("obj:" + error.getMessage());
                        Toast.makeText(CommentsActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
                        getData();
                    }
                }
        )
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError
            {

                return params;
            }

        };

        mcpVars.sInstance.addToRequestQueue(postRequest);

    }

}
