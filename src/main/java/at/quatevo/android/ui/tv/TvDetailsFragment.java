/*
 * Shows a leanback details screen for one media item: an overview row at index 0 with poster,
 * tinted colors and actions, and below it rows of media items from a MediaBrowser subscription.
 * The item arrives by one of several paths: a "permalink" intent extra (setUserId, via a Volley
 * request), a playlist media id extra (setPlaylistId), restored saved state, or a direct call to
 * setDetailsStation or setDetailsTrack. Each path stores mSelectedMedia, starts
 * DetailsRowBuilderTask for the overview row and calls setMediaId, which subscribes to mMediaId;
 * onChildrenLoaded then inserts rows at index 1 through addRow. The prefix of mMediaId decides
 * both the actions and the rows. The hosting activity must implement MediaFragmentListener,
 * because onAttach casts it and every subscription goes through its browser.
 */
package at.quatevo.android.ui.tv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.DetailsSupportFragment;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.OnActionClickedListener;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.SparseArrayObjectAdapter;
import androidx.palette.graphics.Palette;

import at.quatevo.android.R;
import at.quatevo.android.utils.MediaHelper;
import at.quatevo.android.utils.MediaIDHelper;
import at.quatevo.android.utils.PicassoBackgroundManager;
import at.quatevo.android.utils.Sc;
import at.quatevo.android.utils.Utils;
import at.quatevo.android.utils.mcpVars;
import at.quatevo.android.views.CustomFullWidthDetailsOverviewRowPresenter;
import at.quatevo.android.views.CustomListRow;
import at.quatevo.android.views.CustomListRowPresenter;
import at.quatevo.android.views.DetailsDescriptionPresenter;
import at.quatevo.android.views.IconTextDrawable;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TV details screen for a track, user, playlist or station.
 */
public class TvDetailsFragment extends DetailsSupportFragment {
    private static final String TAG = TvDetailsFragment.class.getSimpleName();

    /**
     * Action ids; onActionClicked branches on them, so each id must stay distinct from the other
     * six.
     */
    private static final int ACTION_TOGGLE_FOLLOW = 4;
    private static final int ACTION_USER_INFO = 5;
    private static final int ACTION_RELATED = 6;
    private final static int ACTION_PLAY_NOW = 7;
    /**
     * Poster size in dp, converted to pixels before the Picasso resize; equal sides with
     * centerCrop give a square poster.
     */
    private static final int DETAIL_THUMB_WIDTH = 320;
    private static final int DETAIL_THUMB_HEIGHT = 320;
    private static final int ACTION_PLAY_ALL = 1;
    private static final int ACTION_PLAY_REVERSED = 2;
    private static final int ACTION_PLAY_SHUFFLE = 3;
    /**
     * Subscription parent id. Its prefix ("user/", "playlists/", "related/" ...) picks the actions
     * in addActionsIfNeeded and the row layout in onChildrenLoaded. It stays null until set, and
     * setMediaIdAsync does not subscribe while it is null.
     */
    private String mMediaId = null;
    private FullWidthDetailsOverviewRowPresenter mFwdorPresenter;
    /**
     * Set in onAttach; supplies the MediaBrowserCompat used for every subscription.
     */
    private MediaFragmentListener mMediaFragmentListener;
    /**
     * Only the most recently started task is kept, so onStop can cancel just that one.
     */
    private DetailsRowBuilderTask mDetailsRowBuilderTask;
    /**
     * Current item. The row builder, action handlers and openUserDetails read it, and
     * onSaveInstanceState saves it.
     */
    private MediaMetadataCompat mSelectedMedia;
    private PicassoBackgroundManager mPicassoBackgroundManager;
    private SpinnerFragment mSpinnerFragment;
    /**
     * Built together in addActionsIfNeeded for the list-like media ids.
     */
    private Action mPlayAll;
    private Action mShuffle;
    private Action mReverse;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under "MmcItem", the key onActivityCreated reads back; onCreate also checks the
        // intent for this key before loading a playlist.
        outState.putParcelable("MmcItem", mSelectedMedia);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A state saved before the media had loaded holds no item, and nothing is restored.
        if(savedInstanceState!=null && savedInstanceState.getParcelable("MmcItem")!=null){
            mSelectedMedia = savedInstanceState.getParcelable("MmcItem");
            // Restoring goes through the station path, which rebuilds the overview row and
            // subscribes again.
            setDetailsStation(mSelectedMedia);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        DetailsDescriptionPresenter ddp = new DetailsDescriptionPresenter(getActivity());

        // Configured with colors and the action listener only when DetailsRowBuilderTask finishes.
        mFwdorPresenter = new CustomFullWidthDetailsOverviewRowPresenter(ddp);

        mPicassoBackgroundManager = new PicassoBackgroundManager(getActivity());

        // Selection is only logged; clicks are handled by ItemViewClickedListener, set after the
        // overview row exists.
        setOnItemViewSelectedListener(new OnItemViewSelectedListener() {
            @Override
            public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                                       RowPresenter.ViewHolder rowViewHolder, Row row) {
                Utils.l("selected:"+row);
            }
        });

        // A permalink wins over a media id. For a media id such as "playlist/123", split("/")[1]
        // yields "123", which is passed to setPlaylistId; ids not starting with "playlist" load
        // nothing here.
        if(getActivity().getIntent().hasExtra("permalink")){
            setUserId(getActivity().getIntent().getStringExtra("permalink"));
        } else if(getActivity().getIntent().hasExtra("at.quatevo.android.MEDIA_ID") && !getActivity().getIntent().hasExtra("MmcItem")){
            String id = getActivity().getIntent().getStringExtra("at.quatevo.android.MEDIA_ID");
            if(id.startsWith("playlist")){
                setPlaylistId(id.split("/")[1]);
            }
        }
    }

    private void openStationDetails(){
        Intent detailsIntent = new Intent(getActivity(), TvDetailsActivity.class);

        // Traced example: media id "42" makes stationId "soundcloud:artist-station:42"; a track
        // then gets the "id" extra "soundcloud:track-station:soundcloud:artist-station:42", and
        // any other type gets "soundcloud:artist-station:soundcloud:artist-station:42".
        String stationId = "soundcloud:artist-station:"+mSelectedMedia.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
        if("track".equals(mSelectedMedia.getString("type"))){
            detailsIntent.putExtra("id", "soundcloud:track-station:"+stationId);
        } else {
            detailsIntent.putExtra("id", "soundcloud:artist-station:"+stationId);
        }

        detailsIntent.putExtra("kind", "station");
        detailsIntent.putExtra("at.quatevo.android.MEDIA_ID", stationId);
        detailsIntent.putExtra("at.quatevo.android.BROWSE_TITLE", mSelectedMedia.getDescription().getTitle());
        startActivity(detailsIntent);
    }

    /**
     * execute() returns at once and onPostExecute runs later on the main thread, so mMediaId is
     * already set by setMediaId below when addActionsIfNeeded reads it. User-like genres subscribe
     * to "user/tv/<permalink>"; any other genre gives "<genre>/<mediaId>", for example genre
     * "radios" and id "7" give "radios/7", which gets the play actions.
     */
    protected void setDetailsStation(MediaMetadataCompat station){
        mSelectedMedia = station;

        mDetailsRowBuilderTask = (DetailsRowBuilderTask) new DetailsRowBuilderTask().execute(mSelectedMedia);

        String genre = mSelectedMedia.getString(MediaMetadataCompat.METADATA_KEY_GENRE);
        // String.valueOf turns a null genre into "null", so startsWith does not throw; such an
        // item falls to the else branch as "null/<mediaId>".
        if("followers".equals(genre) || "user".equals(genre) || "following".equals(genre) || String.valueOf(genre).startsWith("users/")){
            setMediaId("user/tv/"+mSelectedMedia.getString("permalink"));
        } else {
            setMediaId(genre + "/" + mSelectedMedia.getDescription().getMediaId());
        }

        // The badge and title follow the genre: radios, station-like genres, and everything else.
        if("radios".equals(mSelectedMedia.getString(MediaMetadataCompat.METADATA_KEY_GENRE))){
            setBadge("_radio");
            setTitle("radios");
        } else if("liked stations".equals(mSelectedMedia.getString(MediaMetadataCompat.METADATA_KEY_GENRE)) || "station".equals(mSelectedMedia.getString(MediaMetadataCompat.METADATA_KEY_GENRE))){
            setBadge("_wifi_tethering");
            setTitle("station");
        } else {
            setBadge("_library_music");
            setTitle("tracks");
        }
    }

    private void setBadge(String icon){
        // The icon name and a size of 44 dp, converted to pixels, are drawn white as the badge.
        setBadgeDrawable(new IconTextDrawable(icon, Utils.convertDpToPixel(getActivity(), 44), Color.WHITE));
    }

    /**
     * A track subscribes to "related/<permalink>/<mediaId>", for example "related/song/9". That
     * fills a "Related" row and, since no earlier prefix matches, gets the Play now / User info /
     * Related tracks actions. The background comes from the "userid" long converted to a string.
     */
    protected void setDetailsTrack(MediaMetadataCompat track){
        mSelectedMedia = track;

        mDetailsRowBuilderTask = (DetailsRowBuilderTask) new DetailsRowBuilderTask()
                .execute(mSelectedMedia);

        setMediaId("related/"+mSelectedMedia.getString("permalink") + "/" + mSelectedMedia.getDescription().getMediaId());

        Utils.setUserBackground(mPicassoBackgroundManager, getActivity(), null, mSelectedMedia.getLong("userid") + "");

        setBadge("_album");
    }

    /**
     * The spinner is shown before subscribing and removed in onChildrenLoaded.
     */
    protected void setMediaId(String mediaId){
        mMediaId = mediaId;
        showLoading(true);

        setMediaIdAsync();
    }

    /**
     * Only a success listener is passed to Volley. On a JSONException the stack trace is printed
     * and no row, subscription or badge is set up.
     */
    protected void setUserId(final String permalink){
        // Replaced by "user/tv/<permalink>" through setMediaId once the response is parsed.
        mMediaId = permalink;

        JsonObjectRequest jr = new JsonObjectRequest(Request.Method.GET, Sc.getUserInfoUrl(permalink), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    mSelectedMedia = MediaHelper.buildUserJSON(response, "user", 0, 1);
                    mDetailsRowBuilderTask = (DetailsRowBuilderTask) new DetailsRowBuilderTask().execute(mSelectedMedia);
                    // The "user/" prefix selects the Follow / Show music actions and the user's rows.
                    setMediaId("user/tv/" + permalink);

                    Utils.setUserBackground(mPicassoBackgroundManager, getActivity(), null, permalink);
                    setBadge("_account_circle");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, null);

        mcpVars.sInstance.addToRequestQueue(jr);
    }

    /**
     * The playlist id from the intent is stored until the response arrives; then mMediaId becomes
     * "playlists/<mediaId>", which gives a "Tracks" row and the play actions.
     */
    protected void setPlaylistId(String playlistId){
        mMediaId = playlistId;

        JsonObjectRequest jr = new JsonObjectRequest(Request.Method.GET, Sc.getPlaylistUrl(playlistId, 0), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    mSelectedMedia = MediaHelper.buildPlaylistFromJSON(response, "playlist", 0, 1);
                    mDetailsRowBuilderTask = (DetailsRowBuilderTask) new DetailsRowBuilderTask().execute(mSelectedMedia);
                    setMediaId("playlists/" + mSelectedMedia.getDescription().getMediaId());

                    // optString gives an empty string when the user object has no id.
                    Utils.setUserBackground(mPicassoBackgroundManager, getActivity(), null, response.getJSONObject("user").optString("id"));
                    setBadge("_library_music");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, null);

        mcpVars.sInstance.addToRequestQueue(jr);
    }

    /**
     * Unsubscribing first drops any earlier callback for the same id, so calling setMediaId twice
     * with one id leaves one subscription. This needs onAttach to have run, or
     * mMediaFragmentListener is null.
     */
    protected void setMediaIdAsync() {
        MediaBrowserCompat mediaBrowser = mMediaFragmentListener.getMediaBrowser();

        if(mMediaId!=null){
            mediaBrowser.unsubscribe(mMediaId);
            mediaBrowser.subscribe(mMediaId, mSubscriptionCallback);
        }
    }

    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        mMediaFragmentListener = (MediaFragmentListener) a;
    }

    @Override
    public void onStop() {
        // Cancelling means AsyncTask calls onCancelled instead of onPostExecute, so the adapter
        // and actions are not built for a stopped fragment.
        if (mDetailsRowBuilderTask != null) {
            mDetailsRowBuilderTask.cancel(true);
        }
        super.onStop();
    }

    /**
     * Playable items either start playing or, if already playing, open the playback screen; other
     * items open their details screen.
     */
    private final class ItemViewClickedListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {
            if (item instanceof MediaBrowserCompat.MediaItem) {
                MediaBrowserCompat.MediaItem mediaItem = (MediaBrowserCompat.MediaItem) item;
                if (mediaItem.isPlayable()) {
                    final FragmentActivity activity = getActivity();
                    MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
                    // Without a controller attached to the activity, the click is only logged.
                    if (controller == null) {
                        Utils.l("Ignoring click. Media Controller is null. mediaId=",
                                mediaItem.getMediaId());
                        return;
                    }
                    if (!MediaIDHelper.isMediaItemPlaying(activity, mediaItem)) {
                        MediaControllerCompat.TransportControls transportControls =
                                controller.getTransportControls();

                        transportControls.playFromMediaId(mediaItem.getMediaId(), null);

                    } else {
                        // Since this media item is already playing, we next open the
                        // playback screen.
                        Intent intent = new Intent(getActivity(), TvPlaybackActivity.class);
                        startActivity(intent);
                    }

                    // Runs after either playable branch, both for a new item and for one already
                    // playing.
                    MediaHelper.handlePlayableItemClicked(activity, mediaItem);
                } else {
                    Intent intent = MediaHelper.getDetailsIntent(getActivity(), mediaItem);

                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Implemented by the hosting activity; the fragment gets its media browser only through this.
     */
    public interface MediaFragmentListener {
        MediaBrowserCompat getMediaBrowser();
    }

    /**
     * Builds the overview row off the main thread. The params passed to execute() are ignored; the
     * field mSelectedMedia is read instead. bgColor stays 0 when no poster loads.
     */
    private class DetailsRowBuilderTask extends AsyncTask<MediaMetadataCompat, Integer, DetailsOverviewRow> {
        private int bgColor;
        Bitmap poster = null;

        @Override
        protected DetailsOverviewRow doInBackground(MediaMetadataCompat... params) {
            Log.v(TAG, "DetailsRowBuilderTask doInBackground");

            DetailsOverviewRow row = new DetailsOverviewRow(mSelectedMedia);

            try {
                // Picasso's synchronous get() may not run on the main thread, which is why the
                // poster is loaded in doInBackground.
                poster = Picasso.get()
                        .load(mSelectedMedia.getDescription().getIconUri())
                        .resize(Utils.convertDpToPixel(getActivity().getApplicationContext(), DETAIL_THUMB_WIDTH), Utils.convertDpToPixel(getActivity().getApplicationContext(), DETAIL_THUMB_HEIGHT))
                        .centerCrop()
                        .get();

                // Any failure (load error, null icon URI, detached activity) is caught below and
                // only logged; the row is then returned without an image.
                row.setImageBitmap(getActivity(), poster);

                if(poster!=null){
                    Palette palette = Palette.from(poster).generate();
                    bgColor = Utils.getDarkColor(getActivity(), palette);
                }
            } catch (Exception exception) {
                Log.w(TAG, exception.toString());
            }

            return row;
        }

        @Override
        protected void onPostExecute(DetailsOverviewRow detailRow) {
            Log.v(TAG, "DetailsRowBuilderTask onPostExecute");

            // The mask keeps the alpha at most AA and clears some color bits. For example,
            // 0xFF336699 becomes 0xAA332299. With bgColor 0 both colors end up fully transparent.
            mFwdorPresenter.setBackgroundColor(bgColor & 0xAABBBBBB);
            mFwdorPresenter.setActionsBackgroundColor(bgColor);
            mFwdorPresenter.setParticipatingEntranceTransition(true);
            // Each finished task installs a fresh listener on the shared presenter.
            mFwdorPresenter.setOnActionClickedListener(new OnActionClickedListener() {
                @Override
                public void onActionClicked(Action action) {
                    final FragmentActivity activity = getActivity();
                    MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
                    // The play actions need the track row, which may not have loaded yet, or be empty.
                    if ((action.getId() == ACTION_PLAY_ALL || action.getId() == ACTION_PLAY_REVERSED || action.getId() == ACTION_PLAY_SHUFFLE)
                            && (getAdapter().size() < 2 || ((CustomListRow) getAdapter().get(1)).getAdapter().size() == 0)) return;
                    if(getActivity()!=null && controller != null){
                        if (action.getId() == ACTION_PLAY_ALL) {
                            CustomListRow row = (CustomListRow) getAdapter().get(1);
                            MediaBrowserCompat.MediaItem item = ((MediaBrowserCompat.MediaItem) row.getAdapter().get(0));

                            // Playing from the first item of that row, then opening the playback
                            // screen.
                            controller.getTransportControls().playFromMediaId(item.getMediaId(), null);
                            Intent intent = new Intent(getActivity(), TvPlaybackActivity.class);
                            startActivity(intent);
                        } else if (action.getId() == ACTION_TOGGLE_FOLLOW) {
                            Toast.makeText(getActivity(), R.string.coming_soon, Toast.LENGTH_SHORT).show();
                        } else if (action.getId() == ACTION_USER_INFO) {
                            openUserDetails();
                        } else if(action.getId() == ACTION_PLAY_NOW){
                            // The playback service is sent a "__SECTION__/related|" id built from
                            // the current item; addActionsIfNeeded added that item to mcpVars'
                            // "related" list for this case.
                            controller.getTransportControls().playFromMediaId("__SECTION__/related|" + mSelectedMedia.getDescription().getMediaId(), null);
                            Intent intent = new Intent(getActivity(), TvPlaybackActivity.class);
                            startActivity(intent);
                        } else if(action.getId() == ACTION_RELATED){
                            // Moves focus to the first media row below the overview.
                            setSelectedPosition(1);
                        } else {
                            if(action.getId() == ACTION_PLAY_REVERSED){
                                CustomListRow row = (CustomListRow) getAdapter().get(1);
                                // Reversed starts from the last item and then sends the REVERSE
                                // custom action; Shuffle starts from the first and sends SHUFFLE.
                                MediaBrowserCompat.MediaItem item = ((MediaBrowserCompat.MediaItem) row.getAdapter().get(row.getAdapter().size()-1));

                                controller.getTransportControls().playFromMediaId(item.getMediaId(), null);
                                controller.getTransportControls().sendCustomAction("at.quatevo.android.REVERSE", null);
                            } else if(action.getId()==ACTION_PLAY_SHUFFLE){
                                CustomListRow row = (CustomListRow) getAdapter().get(1);
                                MediaBrowserCompat.MediaItem item = ((MediaBrowserCompat.MediaItem) row.getAdapter().get(0));

                                controller.getTransportControls().playFromMediaId(item.getMediaId(), null);
                                controller.getTransportControls().sendCustomAction("at.quatevo.android.SHUFFLE", null);
                            }
                            // Reached after Reversed, Shuffle, or any id not matched above.
                            Intent intent = new Intent(getActivity(), TvPlaybackActivity.class);
                            startActivity(intent);
                        }
                    }
                }
            });

            ClassPresenterSelector ps = new ClassPresenterSelector();

            ps.addClassPresenter(DetailsOverviewRow.class, mFwdorPresenter);
            ps.addClassPresenter(CustomListRow.class, new CustomListRowPresenter());

            // setAdapter replaces the whole adapter, so media rows added to a previous adapter are
            // not carried over; addRow does nothing while the adapter is still null.
            ArrayObjectAdapter adapter = new ArrayObjectAdapter(ps);

            // The overview row must stay at index 0, because addActionsIfNeeded casts get(0) and
            // addRow inserts at 1.
            adapter.add(detailRow);

            setAdapter(adapter);

            // Covers the case where the media id was already set; addRow calls this too.
            addActionsIfNeeded();

            setOnItemViewClickedListener(new ItemViewClickedListener());
        }
    }

    /**
     * Inserts at index 1, so each new row lands directly under the overview: adding "Likes" and
     * then "Tracks" leaves Tracks at 1 and Likes at 2. The rows value sets how many card lines the
     * row shows.
     */
    private void addRow(String title, List<MediaBrowserCompat.MediaItem> list, int rows) {
        ArrayObjectAdapter rowsAdapter = (ArrayObjectAdapter) getAdapter();

        if(rowsAdapter==null){
            return;
        }

        CardPresenter cardPresenter = new CardPresenter();

        ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(cardPresenter);

        for (MediaBrowserCompat.MediaItem item : list) {
            listRowAdapter.add(item);
        }

        // Every header gets id 0.
        HeaderItem headerItem = new HeaderItem(0, title);
        CustomListRow listRow = new CustomListRow(headerItem, listRowAdapter);
        listRow.setNumRows(rows);
        rowsAdapter.add(1, listRow);

        addActionsIfNeeded();
    }

    /**
     * Adds actions once per overview row: it returns when the adapter is missing or actions
     * already exist, so calls from onPostExecute and from each addRow are safe to repeat.
     */
    private void addActionsIfNeeded(){
        if(getAdapter()==null){
            return;
        }

        DetailsOverviewRow row = (DetailsOverviewRow) getAdapter().get(0);

        if(row.getActionsAdapter()!=null && row.getActionsAdapter().size()>0){
            return;
        }

        // List-like ids get Play all / Shuffle / Reversed. A "playlist" type swaps Shuffle for
        // User info, for example "playlists/5" of type "playlist" gives Play all, User info,
        // Reversed.
        if(mMediaId.startsWith("radios/") || mMediaId.startsWith("playlists/") || mMediaId.startsWith("liked stations/") || mMediaId.startsWith("station/") || "playlist".equals(mSelectedMedia.getString("type"))){
            SparseArrayObjectAdapter actionAdapter = new SparseArrayObjectAdapter();
            mPlayAll = new Action(ACTION_PLAY_ALL, "Play all");
            mShuffle = new Action(ACTION_PLAY_SHUFFLE, "Shuffle");
            mReverse = new Action(ACTION_PLAY_REVERSED, "Reversed");

            actionAdapter.set(0, mPlayAll);
            if("playlist".equals(mSelectedMedia.getString("type"))){
                actionAdapter.set(1, new Action(ACTION_USER_INFO, "User info"));
            } else {
                actionAdapter.set(1, mShuffle);
            }

            actionAdapter.set(2, mReverse);

            row.setActionsAdapter(actionAdapter);
        } else if(mMediaId.startsWith("user/") || mMediaId.startsWith("following/") || mMediaId.startsWith("followers/")){
            SparseArrayObjectAdapter actionAdapter = new SparseArrayObjectAdapter();

            actionAdapter.set(0, new Action(ACTION_TOGGLE_FOLLOW, "Follow"));
            actionAdapter.set(1, new Action(ACTION_RELATED, "Show music"));

            row.setActionsAdapter(actionAdapter);
        } else {
            // Any other id, such as "related/..." from setDetailsTrack, gets Play now, User info
            // and Related tracks.
            SparseArrayObjectAdapter actionAdapter = new SparseArrayObjectAdapter();

            actionAdapter.set(0, new Action(ACTION_PLAY_NOW, "Play now"));
            actionAdapter.set(1, new Action(ACTION_USER_INFO, "User info"));
            actionAdapter.set(2, new Action(ACTION_RELATED, "Related tracks"));

            row.setActionsAdapter(actionAdapter);

            // Add related music to list, so we can play it
            mcpVars.mainResults.add(mSelectedMedia);

            // The shared "related" list is created on first use. Each new overview row reaching
            // this branch appends the item again, and nothing here removes earlier entries.
            List<MediaMetadataCompat> list = mcpVars.mMusicListByGenre.get("related");
            if(list==null){
                list = new ArrayList<>();
            }

            list.add(mSelectedMedia);

            mcpVars.mMusicListByGenre.put("related", list);
        }
    }

    private final MediaBrowserCompat.SubscriptionCallback mSubscriptionCallback = new MediaBrowserCompat.SubscriptionCallback() {
        @Override
        public void onChildrenLoaded(String parentId,
                                     List<MediaBrowserCompat.MediaItem> children) {

            // Hides the spinner that setMediaId showed.
            showLoading(false);

            Map<String, List<MediaBrowserCompat.MediaItem>> songs = new HashMap<>();

            // "related/" gives a "Related" row; the playlist and feed prefixes give "Tracks"; user
            // prefixes are grouped below. Any other prefix adds no row here.
            if(parentId.startsWith("related/")){
                addRow("Related", children, 1);
            } else if(parentId.startsWith("playlists/") || parentId.startsWith("playlists feed/") || parentId.startsWith("feed/")){
                addRow("Tracks", children, 1);
            } else if(parentId.startsWith("user/") || parentId.startsWith("followers/") || parentId.startsWith("following/")) {
                // Group items into rows by the last path segment of their media id
                for (MediaBrowserCompat.MediaItem item : children) {
                    // The label is the part before "|", cut after its last "/". For
                    // "user/abc/likes|42" the part is "user/abc/likes", the last "/" is at 8, and
                    // "likes" becomes "Likes".
                    String genre = Utils.capitalize(item.getDescription().getMediaId().split("\\|")[0].substring(item.getDescription().getMediaId().split("\\|")[0].lastIndexOf("/")+1));
                    // Ids containing "/playlists/" all go to one "Playlists" group, whatever their
                    // last segment.
                    if(item.getDescription().getMediaId().contains("/playlists/")){
                        genre = Utils.capitalize("playlists");
                    }

                    if (songs.get(genre) == null) {
                        songs.put(genre, new ArrayList<MediaBrowserCompat.MediaItem>());
                    }

                    songs.get(genre).add(item);
                }

                // HashMap order is unspecified, and each addRow inserts at index 1, so the order
                // of a user's rows is not fixed.
                for (Map.Entry<String, List<MediaBrowserCompat.MediaItem>> entry : songs.entrySet()) {
                    addRow(entry.getKey(), entry.getValue(), 1);
                }
            }
        }

        @Override
        public void onError(String id) {
            // Errors are only logged; the spinner stays up.
            Utils.l("browse fragment subscription onError, id=", id);
        }
    };

    /**
     * Showing always replaces any current spinner with a new one in R.id.details_fragment. Hiding
     * removes it but keeps the reference.
     */
    public void showLoading(boolean flag) {
        if(flag){
            if(mSpinnerFragment!=null){
                getActivity().getFragmentManager().beginTransaction().remove(mSpinnerFragment).commit();
            }

            mSpinnerFragment = new SpinnerFragment();
            getActivity().getFragmentManager().beginTransaction().add(R.id.details_fragment, mSpinnerFragment).commit();
        } else {
            if(mSpinnerFragment!=null){
                getActivity().getFragmentManager().beginTransaction().remove(mSpinnerFragment).commit();
            }
        }
    }

    /**
     * Opens a new details screen whose onCreate takes the "permalink" path. The permalink is used
     * when present, otherwise the description text.
     */
    private void openUserDetails(){
        Intent detailsIntent = new Intent(getActivity(), TvDetailsActivity.class);

        CharSequence id = mSelectedMedia.getDescription().getDescription();
        if(mSelectedMedia.containsKey("permalink")){
            id = mSelectedMedia.getString("permalink");
        }

        detailsIntent.putExtra("permalink", id);
        startActivity(detailsIntent);
    }
}
