/*
 * Shows one detail screen for either a track or a user channel, chosen in onCreate from the
 * launching intent: an "id" extra looks up track metadata, a "permalink" extra fetches a user
 * profile, and a data URI is resolved through the API into either kind. On the track path,
 * setupTrackDetails fills the header and inserts stats and action rows, then starts the artwork
 * load. The loaded bitmap's palette colours the screen and triggers getTrackMoreInfo, which in
 * turn starts getTracklists. On the user path, setupUserDetails inserts the counter row instead.
 * The mmc, permalink, darkColor and acrTracks fields are shared between these network callbacks
 * and onClick, which dispatches each tapped row by its tag or by the id of its last child.
 */
package at.quatevo.android.ui;

import android.animation.Animator;
import android.app.ActivityOptions;
import android.app.assist.AssistContent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.text.Html;
import android.text.format.DateUtils;
import android.transition.Transition;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.palette.graphics.Palette;
import androidx.transition.TransitionManager;

import at.quatevo.android.MusicService;
import at.quatevo.android.R;
import at.quatevo.android.utils.Luser;
import at.quatevo.android.utils.MediaHelper;
import at.quatevo.android.utils.Sc;
import at.quatevo.android.utils.Utils;
import at.quatevo.android.utils.mcpVars;
import at.quatevo.android.views.FlowLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.matomo.sdk.Tracker;
import org.matomo.sdk.extra.TrackHelper;

/**
 * Activity that acts as its own click listener for every row, tag chip and tracklist entry it
 * creates, so onClick must tell them apart by parent, tag or child id.
 */
public class DetailsActivity extends AppCompatActivity  implements View.OnClickListener {
    /**
     * Owner permalink of the user on screen; it stays empty in track mode until a user response
     * arrives. onClick builds "user/<permalink>/..." paths from it, and onResume reloads the
     * profile only when it is non-empty.
     */
    String permalink = "";
    /**
     * Last colour passed to setAllBgs; forwarded as the "color" extra to the comments and user
     * screens so they start from the same tint.
     */
    int darkColor = 0;
    /**
     * Replaced by the real screen width in onCreate and used as the app bar height, which makes
     * the header image area square.
     */
    float widthPixels= 320;

    /**
     * Current track metadata; it stays null in user mode. The image callbacks test it to pick
     * between track and user behaviour.
     */
    MediaMetadataCompat mmc = null;



    /**
     * Set when the first header image load starts and never cleared here, so only the first
     * non-null URL passed to loadToolbarImage is ever loaded; later calls, including reloads, keep
     * the existing image.
     */
    boolean artworkLoading = false;

    /**
     * True when the screen was opened from a link that is not a set; onBackPressed then starts the
     * player before leaving.
     */
    boolean isDeepLink = false;
    /**
     * Removed from the window's enter transition when the reveal animation ends.
     */
    private Transition.TransitionListener mEnterTransitionListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById call below and before setAllBgs, which
        // looks up the toolbar layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details_new);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setTitle("");
        // setSupportActionBar above must run first, or getSupportActionBar would return null here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        AppBarLayout appbar = (AppBarLayout)findViewById(R.id.app_bar);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        widthPixels   = metrics.widthPixels;
        ((CoordinatorLayout.LayoutParams)appbar.getLayoutParams()).height = (int)widthPixels;


        // The assignment inside the argument also stores initColor, which is the start colour of
        // every later background transition in setAllBgs.
        if(getIntent().hasExtra("color")){
            setAllBgs(initColor=getIntent().getIntExtra("color",0), false);
        }else {
            // Without a colour extra, initColor stays 0, so later transitions fade in from fully
            // transparent.
            setAllBgs(0, false);
        }




        // "id" wins over "permalink"; a track id unknown to the lookup leaves mmc null and shows
        // no details.
        if(getIntent().hasExtra("id")) {
            mmc = mcpVars.getMMCByMediaId(getIntent().getStringExtra("id"));
            if(mmc != null)
                setupTrackDetails(mmc);
        }else if(getIntent().hasExtra("permalink")){
            // Loading the passed image first shows the header before the profile JSON arrives;
            // because artworkLoading is then set, the avatar URL in that JSON is ignored.
            if(getIntent().hasExtra("artwork_url")) loadToolbarImage(getIntent().getStringExtra("artwork_url"),null);

            getUserDetails(getIntent().getStringExtra("permalink"));
        }


        // A data URI is handled in addition to the extras, so a link can fill the screen even when
        // no extras are present.
        final Uri uri = getIntent().getData();
        if (uri != null) {
            resolveUrl(uri);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

            // The flags are set by the edit actions in onClick, so returning from an edit page
            // refetches the edited data once and then clears the flag.
            if(mmc != null && shouldReloadTrackDetails){
                reloadTrackDetails(mmc);
                shouldReloadTrackDetails = false;
            }

            if(permalink.length()>0 && shouldReloadUserDetails){
                getUserDetails(permalink);
                shouldReloadUserDetails = false;
            }
    }

    /**
     * Fetches fresh track info for "permalink/tpermalink" and rebuilds the metadata, keeping the
     * genre value from the old metadata. It then reruns setupTrackDetails, which removes the stats
     * and action rows added by the previous run before adding new ones.
     */
    private void reloadTrackDetails(final MediaMetadataCompat currentMmc) {
        String infoUrl = Sc.getTrackInfo(currentMmc.getString("permalink") + "/" + currentMmc.getString("tpermalink"));
        Utils.l(infoUrl);

        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, infoUrl, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A JSONException while building leaves the old metadata and views in
                            // place.
                            mmc = MediaHelper.buildFromJSON(response,currentMmc.getString(MediaMetadataCompat.METADATA_KEY_GENRE),0,1);
                            setupTrackDetails(mmc);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, null);
        // No error listener is passed, so a failed request leaves the screen as it was.
        mcpVars.sInstance.addToRequestQueue(jsObjRequest);
    }

    private void resolveUrl(Uri uri) {
        // Points the link at the API host by swapping the "<scheme>://quatevo.at" prefix for
        // Sc.apiHost, then lets Sc.getAuthUrl wrap it.
        String resolveUrl = Sc.getAuthUrl(uri.toString().replace(uri.getScheme() + "://quatevo.at", Sc.apiHost));

        //only open player for sets
        if(uri.getPath().split("/").length == 4 && uri.getPath().contains("/set/")){
            Intent player = new Intent(this, MusicPlayerActivity.class);
            player.putExtra("id",uri.getPath().substring(1));
            startActivity(player);
            finish();
        }else {
            // Marked before the request so back navigation goes to the player even if the response
            // never arrives.
            isDeepLink = true;


            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, resolveUrl,  null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Utils.l("object: " + response);

                            // This local variable shadows the permalink field; the field is set
                            // only later by setupUserDetails on the channel path.
                            Uri permalink = Uri.parse(response.optString("permalink_url"));
                            Utils.l("permalink: " + permalink.toString());

                            try {
                                // A path of "/artist/track" splits into three parts and is shown
                                // as a track, while "/artist" splits into two parts and is shown
                                // as a channel. Any other shape shows nothing.
                                if (permalink.getPath().split("/").length == 3) {// single track
                                    setupTrackDetails(MediaHelper.buildFromJSON(response, "permalink", 0,0));
                                } else if (permalink.getPath().split("/").length == 2) {//channel
                                    setupUserDetails(response);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, null);
            // Add the request to the RequestQueue.
            mcpVars.sInstance.addToRequestQueue(jsObjRequest);
        }
    }

    /**
     * Fetches the profile for a permalink and hands the whole response to setupUserDetails; this
     * is used both on first open and on reload from onResume.
     */
    private void getUserDetails(final String permalink){
        String infoUrl = Sc.getUserInfoUrl(permalink);

        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, infoUrl, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        setupUserDetails(response);
                    }
                }, null);

        // Add the request to the RequestQueue.
        mcpVars.sInstance.addToRequestQueue(jsObjRequest);

    }

    /**
     * Fills the header and the counter row from a profile JSON. The permalink stored here drives
     * every later user-path URL and the reload in onResume.
     */
    private void setupUserDetails(JSONObject result) {

        Utils.l(result);
        // Only takes effect if no header image was requested before (see artworkLoading).
        loadToolbarImage(result.optString("avatar_url"), null);
        permalink = result.optString("permalink");

        // When a location is present, it replaces the subtitle line; tvExtra is made visible
        // further down in either case, even if it is empty.
        if(result.optString("geo").length()>0) {
            ((TextView) findViewById(R.id.tvExtra)).setText(result.optString("geo"));

            findViewById(R.id.tvSubtitle).setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.tvTitle)).setText(result.optString("username"));
        // Animates the header text changes made after this call within the llHead group.
        TransitionManager.beginDelayedTransition((ViewGroup) findViewById(R.id.llHead));

        findViewById(R.id.tvExtra).setVisibility(View.VISIBLE);
        setTitle("");



        // Get tracker.
        Tracker t = ((mcpVars) getApplication()).getTracker();

        // Set screen name.
        TrackHelper.track().screen("/"+Utils.getActivityName(this))
                .title(result.optString("username"))
                .with(t);

        // A reload from onResume replaces the actions that the last setup added.
        if(findViewById(R.id.ll_follow) != null) ((ViewGroup)findViewById(R.id.llContent)).removeViewAt(0);
        // Inflated without a parent and inserted at index 0 below, so it sits above whatever
        // llContent already holds.
        LinearLayout actionsView = (LinearLayout) getLayoutInflater().inflate(R.layout.user_actions, null);


        //follow
        if(Luser.user != null && !result.optString("id").equals(Luser.user.optString("id"))){
            // The control's parent is passed because onClick identifies the tapped row by the id
            // of its last child, here tvfollow.
            setUserFollowStatus((ViewGroup)actionsView.findViewById(R.id.tvfollow).getParent(), result.optBoolean("following"));
        }

        // The edit entry appears only when the logged-in user is viewing their own profile; its
        // click sets the reload flag for onResume.
        if(Luser.user != null && result.optString("id").equals(Luser.user.optString("id"))){
                actionsView.findViewById(R.id.ll_edit_profile).setVisibility(View.VISIBLE);
                actionsView.findViewById(R.id.ll_edit_profile).setOnClickListener(this);
        }

        //vals
        setupButtonView((TextView)actionsView.findViewById(R.id.tvtracksvalue),result.optLong("track_count"));
        // Each counter row becomes clickable; a zero count marks the row so onClick shows a
        // no-data message instead of opening a list.
        setupButtonView((TextView)actionsView.findViewById(R.id.tvlikesvalue),result.optLong("likes_count"));
        setupButtonView((TextView)actionsView.findViewById(R.id.tvplaylistsvalue),result.optLong("playlist_count"));
        setupButtonView((TextView)actionsView.findViewById(R.id.tvfollowersvalue),result.optLong("followers_count"));
        setupButtonView((TextView)actionsView.findViewById(R.id.tvfollowingvalue),result.optLong("following_count"));

        ((ViewGroup)findViewById(R.id.llContent)).addView(actionsView,0);

        ((TextView)findViewById(R.id.tvDescription)).setText(result.optString("description").replace("\n","\n\n"));
    }

    /**
     * Shows and wires the follow row and sets its label, icon and icon colour from the state. When
     * following, it shows the "following" label with a branding-coloured group icon; otherwise it
     * shows the "follow" label with an add icon coloured like the label text.
     */
    private void setUserFollowStatus(ViewGroup followView, boolean following){
        // Taps reach onClick, which sees the tvfollow child and calls toggleFollow.
        followView.setOnClickListener(this);
        followView.setVisibility(View.VISIBLE);
        ((TextView)followView.findViewById(R.id.tvfollow)).setText(!following?R.string.follow:R.string.following);
        ((TextView)followView.findViewById(R.id.tvfollowicon)).setText(following?R.string.ic_group:R.string.ic_group_add);
        ((TextView)followView.findViewById(R.id.tvfollowicon)).setTextColor(following?getResources().getColor(R.color.tv_branding):((TextView)followView.findViewById(R.id.tvfollow)).getTextColors().getDefaultColor());

    }

    /**
     * Writes the count into the value view and makes its parent row clickable. It tags the row
     * with Integer 0 when the count is 0 or below (onClick then shows a snackbar), or clears the
     * tag otherwise.
     */
    private void setupButtonView(TextView valueView, long count) {
        ((ViewGroup) valueView.getParent()).setOnClickListener(this);
        // Formatted with the default locale, unlike the stats row, which uses Utils.formatNumber.
        valueView.setText(String.format("%d",count));


        if (count > 0) {
            ((ViewGroup) valueView.getParent()).setTag(null);
        } else {
            ((ViewGroup) valueView.getParent()).setTag(0);
        }
    }

    /**
     * Set by the edit actions in onClick and consumed in onResume, so each edit triggers exactly
     * one reload.
     */
    private boolean shouldReloadTrackDetails = false;
    private boolean shouldReloadUserDetails = false;

    /**
     * Fills the header, stats row and action row from track metadata. Calling it again replaces
     * both rows because stats go to index 0 and actions to index 1, and the next run removes those
     * two first.
     */
    private void setupTrackDetails(MediaMetadataCompat mmc){
        // The field is assigned even when the argument is null, so a failed lookup leaves the
        // screen in track-less mode.
        this.mmc = mmc;

        if(mmc==null) return;


        // Registers the track with the application-wide results before any views are touched.
        mcpVars.addMMCtoMainResultsIfNeeded(mmc);

        //set the title image
        loadToolbarImage(mmc.getString(MediaMetadataCompat.METADATA_KEY_ART_URI),mmc);


        // The avatar is upgraded from the "/w512" to the "/w1000" size variant when the URL
        // contains it.
        String avatarUrl = mmc.getString("avatar_url");
        if(avatarUrl != null) {


            Picasso.get().load(avatarUrl.replace("/w512", "/w1000")).into(((ImageView) findViewById(R.id.ivAvatar)));
        }

        // Animates the header text changes made after this call within the llHead group.
        TransitionManager.beginDelayedTransition((ViewGroup) findViewById(R.id.llHead));

        // Tapping the avatar opens this activity again in user mode for the track's owner.
        findViewById(R.id.ivAvatar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUserDetails();
            }
        });

        ((TextView)findViewById(R.id.tvSubtitle)).setText(mmc.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));



        ((TextView)findViewById(R.id.tvTitle)).setText(mmc.getString(MediaMetadataCompat.METADATA_KEY_TITLE));

        // Keeps the collapsing toolbar title empty; the title is shown in tvTitle instead.
        setTitle("");


        // Get tracker.
        Tracker t = ((mcpVars) getApplication()).getTracker();

        // Set screen name.
        TrackHelper.track().screen("/"+Utils.getActivityName(this))
                .title(mmc.getString(MediaMetadataCompat.METADATA_KEY_ARTIST) + " - " + mmc.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                .with(t);



        //media stats
        // A reload from onResume replaces the stats and actions that the last setup added.
        if(findViewById(R.id.tvplays) != null) ((ViewGroup)findViewById(R.id.llContent)).removeViews(0, 2);
        // Rebuilt on every call; tvplays only exists after an earlier run, which is why the guard
        // above removes two views only on reloads.
        LinearLayout statsView = (LinearLayout) getLayoutInflater().inflate(R.layout.media_stats, null);

        // 4 dp in pixels; the stats row gets 8 dp side padding and 4 dp top padding.
        int padding = Utils.convertDpToPixel(this,4);
        statsView.setPadding(2 * padding, padding, 2 * padding, 0);

        ((TextView)statsView.findViewById(R.id.tvplays)).setText(Utils.formatNumber(mmc.getLong("playback_count")));
        ((TextView)statsView.findViewById(R.id.tvlikes)).setText(Utils.formatNumber(mmc.getLong("likes_count")));
        ((TextView)statsView.findViewById(R.id.tvreshares)).setText(Utils.formatNumber(mmc.getLong("reshares_count")));
        ((TextView)statsView.findViewById(R.id.tvcomments)).setText(Utils.formatNumber(mmc.getLong("comments_count")));
        ((TextView)statsView.findViewById(R.id.tvdownloads)).setText(Utils.formatNumber(mmc.getLong("download_count")));


        // The timestamp is read as "yyyy-MM-dd HH:mm:ss" in a fixed GMT+1 zone and shown as a
        // relative span such as "3 days ago".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+1"));
        Date date = null;
        // A missing or unparsable created_at is caught here and leaves the created field empty
        // without stopping the rest of the setup.
        try {
            date = sdf.parse(mmc.getString("created_at"));
            ((TextView)statsView.findViewById(R.id.tvcreated)).setText(DateUtils.getRelativeTimeSpanString(date.getTime()));
        } catch (Exception e) {
            e.printStackTrace();
        }



        ((ViewGroup)findViewById(R.id.llContent)).addView(statsView,0);


        //actions
        LinearLayout actionsView = (LinearLayout) getLayoutInflater().inflate(R.layout.track_actions, null);


        // Play actions make no sense for the track already playing, so their rows are hidden
        // rather than wired.
        if(mcpVars.isCurrentTrack(mmc)){
            ((ViewGroup) actionsView.findViewById(R.id.tvplaynow).getParent()).setVisibility(View.GONE);
            ((ViewGroup) actionsView.findViewById(R.id.tvplaynext).getParent()).setVisibility(View.GONE);
            ((ViewGroup) actionsView.findViewById(R.id.tvplaylast).getParent()).setVisibility(View.GONE);
        }else {

            //playnow
            ((ViewGroup) actionsView.findViewById(R.id.tvplaynow).getParent()).setOnClickListener(this);
            //playnext
            ((ViewGroup) actionsView.findViewById(R.id.tvplaynext).getParent()).setOnClickListener(this);
            //playlast
            ((ViewGroup) actionsView.findViewById(R.id.tvplaylast).getParent()).setOnClickListener(this);
        }


        //relatedtracks
        ((ViewGroup) actionsView.findViewById(R.id.tvrelatedtracks).getParent()).setOnClickListener(this);

        //comments
        ((ViewGroup) actionsView.findViewById(R.id.tvcomments).getParent()).setOnClickListener(this);

        //artistinfo
        ((ViewGroup) actionsView.findViewById(R.id.tvartistinfo).getParent()).setOnClickListener(this);

        ((ViewGroup) actionsView.findViewById(R.id.tvedit).getParent()).setOnClickListener(this);

        // Ownership is matched by comparing the logged-in user's permalink with the track's
        // permalink; only owners see the edit row.
        boolean isOwner = (Luser.isLoggedIn() && this.mmc != null && Luser.user.optString("permalink").equals(this.mmc.getString("permalink")));

        ((ViewGroup) actionsView.findViewById(R.id.tvedit).getParent()).setVisibility(isOwner?View.VISIBLE:View.GONE);


        ((ViewGroup)findViewById(R.id.llContent)).addView(actionsView,1);



        ((TextView)findViewById(R.id.tvExtra)).setText(mmc.getString("genre"));
        ((TextView)findViewById(R.id.tvDescription)).setText(mmc.getString("description").replace("\n","\n\n"));
    }

    /**
     * Opens a new instance of this activity in user mode. It passes the owner's avatar as the
     * first header image and the current colour, which becomes the new screen's initColor.
     */
    private void openUserDetails() {
        final Bundle bndlanimation =
                ActivityOptions.makeCustomAnimation(DetailsActivity.this, R.anim.item_slide_fade_down,
                        android.R.anim.fade_out).toBundle();
        Intent intent = new Intent(DetailsActivity.this, DetailsActivity.class);
        intent.putExtra("permalink",mmc.getString("permalink"));
        intent.putExtra("artwork_url",mmc.getString("avatar_url")); //this is actually the avatar_url
        intent.putExtra("color", darkColor);
        startActivity(intent,bndlanimation);
    }

    /**
     * Last tracklist response; onClick indexes into it with the number encoded in each entry's
     * "acr-<i>" tag.
     */
    private JSONArray acrTracks = new JSONArray();
     /**
      * Fetches the tracklist for "permalink/tpermalink" and, if it is non-empty, inserts a
      * vertical list just before the last child of llContent. It runs only from getTrackMoreInfo,
      * so it follows a finished palette pass.
      */
     private void getTracklists(MediaMetadataCompat mmc){
         //Tracklist

           String acrUrl = Sc.getSetAcrTracks(mmc.getString("permalink")+"/"+mmc.getString("tpermalink"));

           Utils.l(acrUrl);
           JsonArrayRequest jsArrayRequest = new JsonArrayRequest
                   (Request.Method.GET, acrUrl, null, new Response.Listener<JSONArray>() {

                       @Override
                       public void onResponse(final JSONArray result) {

                           Utils.l(result);

                           // Stored before the empty check so the field always mirrors the latest
                           // response.
                           acrTracks = result;

                           if(acrTracks.length() == 0) return;

                           final ViewGroup llContent = (LinearLayout)findViewById(R.id.llContent);


                           LinearLayout trackListView = new LinearLayout(llContent.getContext());
                           int padding = Utils.convertDpToPixel(trackListView.getContext(),4);
                           // verticalPadding is 8 dp already converted to pixels; the top padding
                           // uses it directly.
                           int verticalPadding = padding * 2;

                           trackListView.setPadding(0, verticalPadding, 0, Utils.convertDpToPixel(trackListView.getContext(),verticalPadding));


                           TextView infoView = (TextView)findViewById(R.id.tvDescription);

                           trackListView.setOrientation(LinearLayout.VERTICAL);

                           ((ViewGroup)findViewById(R.id.llContent)).addView(trackListView,llContent.getChildCount() - 1);


                           for(int i = 0; i < result.length(); i++){
                               TextView tvTrack = new TextView(trackListView.getContext());
                               JSONObject acrTrack = result.optJSONObject(i);
                               // Each entry is rendered as HTML of the form "<bold time> artist -
                               // track"; the "time" value is multiplied by 1000 before formatting,
                               // so 95 becomes 95000.
                               String trackHtml = String.format("<strong>%s</strong>\t%s - %s",
                                       Utils.formatDuration(acrTrack.optInt("time") * 1000),
                                       acrTrack.optString("artist"),
                                       acrTrack.optString("track")
                               );

                               // optString turns a JSON null into the string "null", so only that
                               // literal is excluded from the label suffix.
                               if(!"null".equals(acrTrack.optString("label"))){
                                   trackHtml+=" - <small>"+acrTrack.optString("label")+"</small>";
                               }

                               tvTrack.setPadding(0,padding,0,padding);
                               tvTrack.setText(Html.fromHtml(trackHtml));
                               tvTrack.setTypeface(infoView.getTypeface());

                               // The tag lets onClick recognise the entry and look up its row in
                               // acrTracks; e.g. the third entry is tagged "acr-2".
                               tvTrack.setOnClickListener(DetailsActivity.this);
                               tvTrack.setTag("acr-"+i);


                               trackListView.addView(tvTrack);
                           }


                       }


                   }, null);

// Add the request to the RequestQueue.
           mcpVars.sInstance.addToRequestQueue(jsArrayRequest);
    }



    /**
     * Fills title, extra line, description, info block and tag chips from a fresh track-info
     * response, tinting chips with rgb. It is called from the palette callback once a colour is
     * chosen, and it starts the tracklist request right after queuing its own request, without
     * waiting for the response.
     */
    private void getTrackMoreInfo(MediaMetadataCompat mmc, final int rgb) {
        String infoUrl = Sc.getTrackInfo(mmc.getString("permalink")+"/"+mmc.getString("tpermalink"));
        Utils.l(infoUrl);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, infoUrl, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject result) {

                        ((TextView)findViewById(R.id.tvTitle)).setText(result.optString("title"));
                        ((TextView)findViewById(R.id.tvExtra)).setText(result.optString("genre"));
                        ((TextView)findViewById(R.id.tvDescription)).setText(result.optString("description").replace("\n","\n\n"));

                        // Accumulates HTML lines (location, bpm) that are rendered into tvInfo at
                        // the end.
                        String info = "";

                        if(result.optString("geo","").length()>0){
                            info += "" + String.format("<br/><small>%s:</small> %s", getString(R.string.location),result.optString("geo"));
                        }

                        // Tags and tagged artists are comma-separated strings, each turned into
                        // its own chip group.
                        if(result.optString("tags","").length()>0){
                            addTags((FlowLayout)findViewById(R.id.flTags),result.optString("tags"),rgb,findViewById(R.id.tvTags));
                        }

                        if(result.optString("taged_artists","").length()>0){
                            addTags((FlowLayout)findViewById(R.id.flTagedArtists),result.optString("taged_artists"),rgb,findViewById(R.id.tvArtists));
                        }

                        // A bpm of "0" counts as missing.
                        if(result.optString("bpm","").length()>0 && !"0".equals(result.optString("bpm"))){
                            info += String.format("<br/><small>%s:</small> %s", getString(R.string.bpm),result.optString("bpm"));
                        }

                        // Appends to the genre just written above, so genre "G" and type "T" show
                        // as "G, T".
                        if(result.optString("type","").length()>0){
                            ((TextView)findViewById(R.id.tvExtra)).setText(String.format("%s, %s",((TextView)findViewById(R.id.tvExtra)).getText(),result.optString("type")));
                        }

                        ((TextView)findViewById(R.id.tvInfo)).setText(Html.fromHtml(info));

                        Utils.l(result);

                    }


                }, null);


        // Queued before getTracklists below, so the two requests run independently and either may
        // finish first.
        mcpVars.sInstance.addToRequestQueue(jsObjRequest);

        getTracklists(mmc);
    }

    /**
     * Replaces the chips in flowLayout with one clickable chip per non-blank comma-separated
     * entry. The header view and layout are only ever made visible here, never hidden.
     */
    private void addTags(FlowLayout flowLayout, String tags, int rgb, View tvTagView) {
        flowLayout.removeAllViews();
        // "a,b" gives two entries; a string of only commas splits into an empty array in Java, so
        // the header stays hidden.
        if(tags != null && tags.length()>0 && tags.split(",").length>0){
            tvTagView.setVisibility(View.VISIBLE);
            flowLayout.setVisibility(View.VISIBLE);
        }
        for(String s:tags.split(",")){
            if((s.trim().length()>0)){
                TextView tvTag = new TextView(this);
                // This String tag does not start with "acr-", and onClick handles chips by their
                // FlowLayout parent before looking at tags.
                tvTag.setTag("tags");
                tvTag.setText(s);
                // All-caps changes only the display; getText still returns the entry as split,
                // spaces included, which onClick puts into the "tracks/" URL.
                tvTag.setAllCaps(true);
                tvTag.setFocusable(true);

                tvTag.setBackgroundColor(rgb);
                // White with alpha 0xCC, about 80 % opacity, on the palette-derived background.
                tvTag.setTextColor(0xCCFFFFFF);
                tvTag.setClickable(true);
                int padding = Utils.convertDpToPixel(this,2);
                // Elevation and padding are multiples of 2 dp in pixels: 4 dp elevation, 12 dp by
                // 6 dp padding.
                tvTag.setElevation(padding*2);
                tvTag.setPadding(padding*6,padding*3,padding*6,padding*3);

                tvTag.setOnClickListener(this);

                flowLayout.addView(tvTag);
            }
        }
    }

    /**
     * Starts the one header image load; the "/w500" variant in the URL is swapped for "/w1000".
     * Null URLs and all calls after the first are ignored.
     */
    private void loadToolbarImage(String artWorkURI, MediaMetadataCompat mmc) {
        if(!artworkLoading && artWorkURI!=null){

            Utils.l("art: " + artWorkURI);
            artworkLoading = true;

        Picasso.get().load(artWorkURI.replace("/w500","/w1000")).into(ivAppBarTarget);
        }

    }

    /**
     * Kept in a field because Picasso holds only a weak reference to a Target; a local Target
     * could be collected before the bitmap arrives.
     */
    private Target ivAppBarTarget = new Target() {

        ImageView ivAppBar;
        @Override
        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
            try {
                Utils.l("onloaded: ");

                ivAppBar = (ImageView)findViewById(R.id.ivAppBar);

                ivAppBar.setImageBitmap(bitmap);

                // Track screens show the image at once; only user screens fade it in over one
                // second.
                if (mmc == null) { //fade in only when no track metadata is set
                    Animation fadeInAnimation = AnimationUtils.loadAnimation(DetailsActivity.this, R.anim.fade_in);
                    fadeInAnimation.setDuration(1000);
                    ivAppBar.startAnimation(fadeInAnimation);
                }

                ivAppBar.setVisibility(View.VISIBLE);

                //generate colors
                Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
                    @Override
                    public void onGenerated(Palette palette) {
                        // With no dark swatch, tracks fall back to a colour derived from the title
                        // and users fall back to the branding colour.
                        Palette.Swatch swatch = Utils.getDarkColorSwatch(palette);

                        if(swatch == null){
                            if(mmc != null){
                                int color = getResources().getColor(Utils.getHoloColor(mmc.getDescription().getTitle()));
                                setAllBgs(color);


                                // Extra track info is requested only from this callback, so it
                                // loads only after the header bitmap has loaded; onBitmapFailed
                                // colours the screen but does not request it.
                                getTrackMoreInfo(mmc, color);
                            }else{
                                setAllBgs(getResources().getColor(R.color.tv_branding));
                            }
                        }else {

                            setAllBgs(swatch.getRgb());

                            if(mmc != null){
                                getTrackMoreInfo(mmc, swatch.getRgb());
                            }
                        }
                    }
                });
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            Utils.l("onfailed: ");
            if(mmc != null){
                setAllBgs(getResources().getColor(Utils.getHoloColor(mmc.getDescription().getTitle())));
            }else{
                setAllBgs(getResources().getColor(R.color.tv_branding));
            }
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };
/**
 * Start colour of every background transition; set only in onCreate from the "color" extra.
 */
private int initColor = 0;
    /**
     * Convenience overload that passes true for animate.
     */
    public void setAllBgs(int darkColor){
        setAllBgs(darkColor, true);
    }
    /**
     * Applies the colour to the collapsing toolbar scrims and background, the action bar gradient
     * and the content background, and stores it in darkColor for later intents.
     */
    public void setAllBgs(int darkColor, boolean animate){
        ((CollapsingToolbarLayout)findViewById(R.id.toolbar_layout)).setContentScrimColor(darkColor);
        ((CollapsingToolbarLayout)findViewById(R.id.toolbar_layout)).setStatusBarScrimColor(darkColor);
        findViewById(R.id.toolbar_layout).setBackgroundColor(darkColor);

        this.darkColor = darkColor;

        // The mask lowers the alpha of an opaque colour: 0xFF123456 & 0x90FFFFFF gives 0x90123456.
        // The result is a gradient from transparent at the bottom to that semi-transparent colour
        // at the top.
        getSupportActionBar().setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{0, darkColor & 0x90FFFFFF}));

        // Each call fades from initColor, not from the previous colour, over 1000 ms.
        Drawable[] drawables = { new ColorDrawable(initColor), new ColorDrawable(darkColor) };
        TransitionDrawable transitionDrawable = new TransitionDrawable(drawables);

        ((ViewGroup)findViewById(R.id.llHead).getParent().getParent()).setBackground(transitionDrawable);
        transitionDrawable.startTransition(1000);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item!=null){
            switch(item.getItemId()) {
                // The up arrow behaves like back, so the deep-link handling in onBackPressed
                // applies to it as well.
                case android.R.id.home:
                    onBackPressed();
                    return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Routes every click: tag chips open "tracks/<text>"; rows tagged 0 show a no-data snackbar;
     * tracklist entries show their artist and title. All other views are treated as row groups and
     * switched on their last child's id. Rows that build a path open the player with it as "id",
     * e.g. followers on user "p" gives "user/p/followers".
     */
    @Override
    public void onClick(View view) {
        String url = ("user/"+permalink+"/");
        // Chips are plain TextViews, so they must be handled before the ViewGroup cast further
        // down.
        if(view.getParent() instanceof FlowLayout){
            url = "tracks/"+((TextView)view).getText();
        }else{
            if(view.getTag() != null && view.getTag() instanceof Integer && ((Integer)view.getTag())==0){
                Snackbar.make(view, R.string.no_data, Snackbar.LENGTH_LONG)
                        .setAction(android.R.string.ok, null).show();
                return;
            };
              if(view.getTag() != null && view.getTag() instanceof String && ((String)view.getTag()).startsWith("acr-")){
                  // "acr-2" becomes index 2 into the tracklist stored by getTracklists.
                  int tracknum = Integer.parseInt(((String)view.getTag()).replace("acr-",""));
                  JSONObject acrTrack = acrTracks.optJSONObject(tracknum);
                    Snackbar.make(view, acrTrack.optString("artist")+" "+acrTrack.optString("track"), Snackbar.LENGTH_LONG)
                             .setAction(android.R.string.ok, null).show();
                    return;
            };

            ViewGroup vg = (ViewGroup)view;
            // Each action row identifies itself through its last child, so the layouts must keep
            // the identifying view last.
            switch (vg.getChildAt(vg.getChildCount()-1).getId()){
                case R.id.tvfollow:
                    toggleFollow(view, permalink);
                    return;
                case R.id.tvfollowersvalue:
                    url+="followers";
                    break;
                case R.id.tvfollowingvalue:
                    url+="following";
                    break;
                case R.id.tvtracksvalue:
                    url+="tracks";
                    break;
                case R.id.tvlikesvalue:
                    url+="likes";
                    break;
                case R.id.tvplaylistsvalue:
                    url+="playlists";
                    break;
                case R.id.tvedit_profile:
                    Utils.openUrlActivity(this, Sc.getEditProfileIframe(permalink));
                    // The flag makes onResume refetch the profile after the edit page closes.
                    shouldReloadUserDetails = true;
                    return;
                case R.id.tvartistinfo:
                    openUserDetails();
                    return;
                case R.id.tvcomments:
                    Intent intent = new Intent(DetailsActivity.this, CommentsActivity.class);
                    intent.putExtra("id", mmc.getDescription().getMediaId());
                    intent.putExtra("color", darkColor);
                    intent.putExtra("currentPosition", mcpVars.currentPosition);
                    startActivity(intent);
                    return;
                case R.id.tvrelatedtracks:
                    // Related tracks use the track owner's permalink, not the user permalink
                    // field, which is empty in track mode.
                    url = ("user/"+mmc.getString("permalink")+"/tracks");
                    break;
                case R.id.tvedit:
                    Utils.openUrlActivity(this, Sc.getEditUrlIframe(mmc.getString("tpermalink")));
                    // The flag makes onResume refetch this track after the edit page closes.
                    shouldReloadTrackDetails = true;
                    return;
                case R.id.tvplaynow: //(0=normal 1=next, -1=last)
                   addMediaToQueue(mmc.getDescription().getMediaId(), 0);
                    return;
                case R.id.tvplaynext: //(0=normal 1=next, -1=last)
                    addMediaToQueue(mmc.getDescription().getMediaId(), 1);
                    return;
                case R.id.tvplaylast: //(0=normal 1=next, -1=last)
                    addMediaToQueue(mmc.getDescription().getMediaId(), -1);
                    return;
            }

            // No case changed the default path, so the click had no target and nothing is opened.
            if(url.equals("user/"+permalink+"/")){
                return;
            }
        }
        Intent playerIntent = new Intent(this, MusicPlayerActivity.class);
        playerIntent.putExtra("id",url);
        startActivity(playerIntent);
        // Replaces the default activity animation with a slide-in and fade-out.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
    }

    /**
     * Sends the media id and queue position to the music service as a command intent; the service
     * interprets both.
     */
    private void addMediaToQueue(String mediaId, int pos){
        Intent playerIntent = new Intent(this, MusicService.class);
        playerIntent.setAction("at.quatevo.android.ACTION_CMD");
        playerIntent.putExtra("CMD_NAME", "CMD_ADD_TO_QUEUE");
        playerIntent.putExtra("id",mediaId);
        playerIntent.putExtra("pos",pos);
        startService(playerIntent);
    }

    /**
     * Gives the assistant a schema.org Music object whose name is "title - subtitle", or just the
     * title when the subtitle is empty.
     */
    @Override
    public void onProvideAssistContent(AssistContent outContent) {
        super.onProvideAssistContent(outContent);


        CharSequence title = ((TextView) findViewById(R.id.tvTitle)).getText();
        CharSequence subtitle = ((TextView) findViewById(R.id.tvSubtitle)).getText();



        try {

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
                // Structured data is only supplied on API 23 and above.
                outContent.setStructuredData(new JSONObject()
                        .put("@type", "Music") //https://schema.org/Music
                        .put("@id", Sc.htHost+"/"+((permalink.length()>0 || mmc == null)?permalink:mmc.getString("permalink")+"/"+mmc.getString("tpermalink")))
                        .put("name", title + (subtitle.length()>0?" - " + subtitle:""))
                        .toString());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the toggle request for the given user and redraws the follow row from the "follow"
     * flag in the response, so the label reflects the server's state after the toggle.
     */
    private void toggleFollow(final View followView, String permalink) {
        String toggleFollowUrl = Sc.getUserToggleFollowUrl(permalink);

        Utils.l("toggleFollow: "+toggleFollowUrl);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, toggleFollowUrl,  null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Utils.l(response);


                        // The row is looked up again by id because the response may arrive after
                        // views were rebuilt.
                        LinearLayout followView = (LinearLayout)findViewById(R.id.ll_follow);
                       setUserFollowStatus(followView,response.optBoolean("follow"));
                    }
                }, null);

        // Add the request to the RequestQueue.
        mcpVars.sInstance.addToRequestQueue(jsObjRequest);
    }

    @Override
    public void onBackPressed() {
        // A screen opened from a link starts the player first, so going back leads into the app
        // rather than out of it.
        if(isDeepLink){
            startActivity(new Intent(this, MusicPlayerActivity.class));
        }
        super.onBackPressed();
    }

    /**
     * Hides the view and defers the circular reveal until the first layout pass, when its size is
     * known. If the observer is not alive, the view stays invisible.
     */
    public void addRevealTransition(final View toRevealView) {
        toRevealView.setVisibility(View.INVISIBLE); //hide the view

        ViewTreeObserver viewTreeObserver = toRevealView.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {

            //wait for the view to draw, so you are able to get the center
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    enterReveal(toRevealView);
                    // The listener is removed after its first call so the reveal runs only once,
                    // even though layout passes repeat.
                    toRevealView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
    }

    /**
     * Reveals the view with a circle growing from its centre to half its larger side; a 400 by 300
     * view grows from (200, 150) to a radius of 200. It starts after 100 ms and lasts 1000 ms.
     */
    private void enterReveal(final View myView) {
        Utils.l("toRevealView!!!");

// get the center for the clipping circle
        int cx = myView.getMeasuredWidth() / 2;
        int cy = myView.getMeasuredHeight() / 2;

// get the final radius for the clipping circle
        int finalRadius = Math.max(myView.getWidth(), myView.getHeight()) / 2;

// create the animator for this view (the start radius is zero)
        Animator anim = ViewAnimationUtils.createCircularReveal(myView, cx, cy, 0, finalRadius);
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
//make the view visible when the animation starts
                myView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Ending the reveal detaches the enter-transition listener from the window.
                getWindow().getEnterTransition().removeListener(mEnterTransitionListener);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
// make the animation slow
        anim.setStartDelay(100);
        anim.setDuration(1000);
        anim.start();
    }

}
