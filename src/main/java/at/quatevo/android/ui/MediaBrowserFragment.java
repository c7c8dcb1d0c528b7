/*
 * Shows the children of one media id from a media browser service in a RecyclerView, with
 * pull-to-refresh, paging on scroll, genre and duration filters and a per-item popup menu. The
 * host activity must implement MediaFragmentListener and also be a MusicPlayerActivity, because
 * both casts are made. Arguments set through setMediaId are read in onConnected, which resolves
 * the id (falling back to the browser root), updates the title and menu, and re-subscribes under
 * the filtered id. mSubscriptionCallback then fills the adapter and stops the spinner. Shared
 * static state in mcpVars (renderMode, currentMediaId, playback_mode, forceReload) links this list
 * to the rest of the player.
 */
package at.quatevo.android.ui;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import at.quatevo.android.MusicService;
import at.quatevo.android.R;
import at.quatevo.android.model.MusicProvider;
import at.quatevo.android.utils.Luser;
import at.quatevo.android.utils.NetworkHelper;
import at.quatevo.android.utils.Sc;
import at.quatevo.android.utils.Utils;
import at.quatevo.android.utils.mcpVars;

import java.util.ArrayList;
import java.util.List;

/**
 * A Fragment that lists all the various browsable queues available
 * from a {@link android.service.media.MediaBrowserService}.
 *
 * It uses a {@link MediaBrowserCompat} to connect to the {@link MusicService}.
 * Once connected, the fragment subscribes to get all the children.
 * All {@link MediaBrowserCompat.MediaItem}'s that can be browsed are shown in a RecyclerView.
 */
public class MediaBrowserFragment extends Fragment {

    /**
     * Bundle keys written by setMediaId and read back by getMediaId and getTitle, so the id and
     * title survive fragment recreation.
     */
    private static final String ARG_MEDIA_ID = "media_id";
    private static final String ARG_MEDIA_TITLE = "media_title";

    /**
     * Banner whose text and visibility are set only by checkForUserVisibleErrors.
     */
    private TextView mErrorMessage;
    View             rootView;
    /**
     * Created once and reused, so removeItemDecoration in list-to-grid switches removes the same
     * instance that was added earlier.
     */
    private DividerItemDecoration decoration;

    /**
     * Kept across view recreation: setRecyclerView builds it only when null and otherwise just
     * updates its render mode, so loaded items are not lost.
     */
    private MediaRecyclerAdapter mBrowserAdapterRv;
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * Set from the host activity in onAttach and cleared in onDetach; the provider callback in
     * loadMore checks it for null before use.
     */
    private MediaFragmentListener mMediaFragmentListener;
    private String mMediaId;
    private String mTitle;
    /**
     * An empty string means no filter. A non-empty value changes the subscription key built by
     * getFilteredMediaID.
     */
    public String genreFilter = "";
    public String durationFilter = "";
    /**
     * Set only by the genre paging callback when a page comes back empty; the scroll listener then
     * stops calling loadMore.
     */
    private boolean noMoreResults = false;

    /**
     * Scratch values written by the scroll listener on each downward scroll to decide whether the
     * end of the list is on screen.
     */
    private int visibleItemCount;
    private int totalItemCount;
    private int pastVisiblesItems;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement MediaFragmentListener.
        mMediaFragmentListener = (MediaFragmentListener) activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds every row from the adapter's current data when the fragment returns to the
        // foreground.
        if (mBrowserAdapterRv != null)
            mBrowserAdapterRv.notifyDataSetChanged();
    }

    public MediaBrowserFragment() {
    }
    /**
     * Set to the item count at the moment the scroll listener triggers loadMore.
     */
    int oldItemsCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState) {
        Utils.l("fragment.onCreateView");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_list, container, false);

        mErrorMessage = (TextView) rootView.findViewById(R.id.error_message);

        // Seeds the previously playing id so the first onMetadataChanged can redraw that row.
        mediaIdOld = mcpVars.currentMediaId;

        SwipeRefreshLayout sr = (SwipeRefreshLayout) rootView.findViewById(R.id.srList);

        sr.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });
        sr.setColorSchemeResources(R.color.tv_branding, R.color.tv_branding_dark, R.color.tv_branding_accent);
        // The spinner stays on until mSubscriptionCallback reports children or an error; loadMore
        // also uses it as its busy flag.
        sr.setRefreshing(true);

        setRecyclerView();

        return rootView;
    }

    private void setRecyclerView() {
        // A renderMode of -1 is treated as 1. Values: 1 is a list with dividers, 2 to 4 are grids
        // with 1, 2 or 3 columns, and anything else falls back to a plain list without dividers.
        int renderMode = (mcpVars.renderMode == -1 ? 1 : mcpVars.renderMode);

        // the root screen is always a list when no user is logged in
        if ((mMediaId == null || "__ROOT__".equals(mMediaId)) &&
        !Luser.isLoggedIn()) {
            renderMode = 1;
        }

        // On first creation the adapter starts empty and gets the tap and long-press listeners
        // defined at the end of this class.
        if (mBrowserAdapterRv == null) {
            mBrowserAdapterRv = new MediaRecyclerAdapter(getActivity(), new ArrayList<MediaBrowserCompat.MediaItem>(),
                    this.clickListener, this.touchListener, mMediaId, renderMode);
        }
        else {
            mBrowserAdapterRv.setRenderMode(renderMode);
        }

        RecyclerView rvData = (RecyclerView) rootView.findViewById(R.id.rvData);
        rvData.setAdapter(mBrowserAdapterRv);

        // Example: renderMode 3 gives a GridLayoutManager with a span count of 2, so two items per
        // row.
        if (renderMode == 2)
            mLayoutManager = new GridLayoutManager(getActivity(), 1);
        else if (renderMode == 3)
            mLayoutManager = new GridLayoutManager(getActivity(), 2);
        else if (renderMode == 4)
            mLayoutManager = new GridLayoutManager(getActivity(), 3);
        else
            mLayoutManager = new LinearLayoutManager(getActivity());

        rvData.setLayoutManager(mLayoutManager);

        if (decoration == null)
            decoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);

        // Dividers only make sense between full-width rows, so they are shown only in mode 1 and
        // removed for grids.
        if (renderMode == 1)
            rvData.addItemDecoration(decoration);
        else
            rvData.removeItemDecoration(decoration);

        // Pages on scroll: ignores upward or zero scrolls, the root, the genre list, an unresolved
        // id, and the state after the last genre page.
        rvData.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (noMoreResults) return;
                if (mMediaId == null) return;
                if (mMediaId.equals("__ROOT__")) return;
                if (mMediaId.equals("genres")) return;

                if (dy <= 0) return;

                visibleItemCount = mLayoutManager.getChildCount();
                totalItemCount = mLayoutManager.getItemCount();

                // findFirstVisibleItemPosition gives the adapter position of the top visible row;
                // adding the visible child count shows whether the last item has been reached.
                if (mLayoutManager instanceof LinearLayoutManager) {
                    pastVisiblesItems = ((LinearLayoutManager)mLayoutManager).findFirstVisibleItemPosition();
                } else if (mLayoutManager instanceof GridLayoutManager) {
                    pastVisiblesItems = ((GridLayoutManager)mLayoutManager).findFirstVisibleItemPosition();
                }

                // Example: 10 rows visible starting at position 40 of 50 items gives 50 >= 50, so
                // the next page is requested.
                if ( (visibleItemCount+pastVisiblesItems) >= totalItemCount)
                {
                    oldItemsCount = totalItemCount;
                    loadMore();
                }
            }
        });
    }

    /**
     * Hides any stale banner first (itemCount 1 avoids the "no data" text), then routes the tapped
     * item. User and follower ids open DetailsActivity, and everything else goes to the host
     * activity.
     */
    private void onItemClicked(int pos) {
        checkForUserVisibleErrors(false, 1);

        MediaBrowserCompat.MediaItem item = mBrowserAdapterRv.getItem(pos);

        // Matches ids such as "users/abc", "following/abc", "abc/followers/x" or "abc/following".
        if (item.getMediaId() != null &&
                (
                        item.getMediaId().startsWith("following/") ||
                        item.getMediaId().startsWith("followers/") ||
                        item.getMediaId().startsWith("users/") ||
                        item.getMediaId().contains("/following/") ||
                        item.getMediaId().contains("/followers/") ||
                        item.getMediaId().endsWith("/following") ||
                        item.getMediaId().endsWith("/followers")
                )) {
            // Looks up the cached metadata for the id in mcpVars and takes the permalink and
            // artwork from it.
            MediaMetadataCompat mmcItem = mcpVars.getMMCByMediaId(item.getMediaId());

            Bundle bndlAnimation =
                    ActivityOptions.makeCustomAnimation(getActivity(), R.anim.item_slide_fade_down, android.R.anim.fade_out).toBundle();
            Intent i = new Intent(getActivity(), DetailsActivity.class);
            i.putExtra("permalink", mmcItem.getString("permalink"));
            i.putExtra("artwork_url", mmcItem.getString(MediaMetadataCompat.METADATA_KEY_ART_URI));
            startActivity(i, bndlAnimation);
        }
        else {
            mMediaFragmentListener.onMediaItemSelected(item);
        }
    }

    /**
     * Returns at once while the spinner is showing, so at most one page request is in flight; the
     * callbacks clear the spinner when they finish.
     */
    private void loadMore() {
        SwipeRefreshLayout sr = (SwipeRefreshLayout) rootView.findViewById(R.id.srList);
        if (sr.isRefreshing()) return;

        Utils.l("load more");
        sr.setRefreshing(true);
        // Genre ids are fetched straight from MusicProvider. An empty result ends paging;
        // otherwise the adapter contents are replaced by the returned list.
        if (mMediaId.startsWith("genre/")) {
            MusicProvider.retrieveGenreAsync(getActivity(), mMediaId,
                    new MusicProvider.CallbackRemote() {
                        @Override
                        public void onMusicReady(List<MediaBrowserCompat.MediaItem> children) {
                            sr.setRefreshing(false);
                            if (children.isEmpty()) {
                                noMoreResults = true;
                                return;
                            }

                            // empty results not raise error, noMoreResults var is enough
                            checkForUserVisibleErrors(false, children.size());

                            mBrowserAdapterRv.clear();
                            mBrowserAdapterRv.addAll(children);
                            mBrowserAdapterRv.notifyDataSetChanged();
                        }
                    });
        }
        else {
            // For other ids the provider fetches under the filtered id, then the fragment
            // re-subscribes so the browser delivers the new children through
            // mSubscriptionCallback, which also stops the spinner.
            MusicProvider.retrieveMediaAsync(getActivity(), getFilteredMediaID(), new MusicProvider.CallbackRemote() {
                @Override
                public void onMusicReady(List<MediaBrowserCompat.MediaItem> children) {
                    // The host may have detached while the request ran.
                    if (mMediaFragmentListener == null) return;
                    mMediaFragmentListener.getMediaBrowser().unsubscribe(getFilteredMediaID());
                    mMediaFragmentListener.getMediaBrowser().subscribe(getFilteredMediaID(), mSubscriptionCallback);
                }
            });
        }
    }

    /**
     * The swipe gesture shows the spinner itself; this entry point is for callers outside the
     * gesture, so it switches it on first.
     */
    public void refreshDataWithRefreshing() {
        ((SwipeRefreshLayout) rootView.findViewById(R.id.srList)).setRefreshing(true);
        this.refreshData();
    }

    /**
     * Does nothing while the browser is disconnected. Otherwise it sets mcpVars.forceReload and
     * reruns the whole onConnected sequence.
     */
    public void refreshData() {
        if (mMediaFragmentListener.getMediaBrowser().isConnected()) {
            mcpVars.forceReload = true;
            onConnected();
        }
    }

    /**
     * Loads the list at once only if the browser is already connected; onConnected is public so it
     * can also be called once the connection comes up.
     */
    @Override
    public void onStart() {
        super.onStart();

        // fetch browsing information to fill the list:
        MediaBrowserCompat mediaBrowser = mMediaFragmentListener.getMediaBrowser();

        Utils.l("fragment.onStart, mediaId=", mMediaId,
                "  onConnected=" + mediaBrowser.isConnected());

        if (mediaBrowser.isConnected()) {
            onConnected();
        }

        // Paired with unregisterReceiver in onStop.
        getActivity().registerReceiver(mConnectivityChangeReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onStop() {
        super.onStop();
        MediaBrowserCompat mediaBrowser = mMediaFragmentListener.getMediaBrowser();
        // Unsubscribes with the filtered id, the same key that onConnected subscribed with;
        // mMediaId must be set because getFilteredMediaID reads it.
        if (mediaBrowser != null && mediaBrowser.isConnected() && mMediaId != null) {
            mediaBrowser.unsubscribe(getFilteredMediaID());
        }
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(getActivity());
        // Removes the controller callback that onConnected registered.
        if (controller != null) controller.unregisterCallback(mMediaControllerCallback);
        getActivity().unregisterReceiver(mConnectivityChangeReceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mMediaFragmentListener = null;
    }

    /**
     * Returns null when setMediaId was never called; onConnected then uses the browser root.
     */
    public String getMediaId() {
        Bundle args = getArguments();
        if (args != null) {
            return args.getString(ARG_MEDIA_ID);
        }
        return null;
    }

    public String getTitle() {
        Bundle args = getArguments();
        if (args != null) {
            return args.getString(ARG_MEDIA_TITLE);
        }
        return null;
    }

    /**
     * Stores the id and optional title as fragment arguments so onConnected can read them later.
     * The title key is left out when title is null, so getTitle returns null.
     */
    public void setMediaId(String mediaId, String title) {
        if (mediaId != null) {
            Utils.l("SetMediaID, mediaId=", mediaId);
        }
        Bundle args = new Bundle(1);
        args.putString(MediaBrowserFragment.ARG_MEDIA_ID, mediaId);
        if (title != null) args.putString(MediaBrowserFragment.ARG_MEDIA_TITLE, title);
        setArguments(args);
    }

    /**
     * Order matters: the id must be resolved before updateTitle, invalidateMenu and
     * getFilteredMediaID, which all read mMediaId. Returns early if the fragment is detached.
     */
    public void onConnected() {
        if (isDetached()) {
            return;
        }
        mMediaId = getMediaId();
        mTitle = getTitle();

        // Takes the current playing id if it was still empty when the view was created.
        if (mediaIdOld.length() == 0) {
            mediaIdOld = mcpVars.currentMediaId;
        }

        if (mMediaId == null) {
            mMediaId = mMediaFragmentListener.getMediaBrowser().getRoot();
        }
        else {
            mMediaFragmentListener.getMediaBrowser().getRoot();
        }
        updateTitle();

        invalidateMenu();

        // The filtered id is the subscription key; onStop and the filter setters must unsubscribe
        // with the same string.
        String targetID = getFilteredMediaID();

        // Unsubscribe first so the subscription is set up fresh.
        mMediaFragmentListener.getMediaBrowser().unsubscribe(targetID);

        mMediaFragmentListener.getMediaBrowser().subscribe(targetID, mSubscriptionCallback);

        // Add MediaController callback so we can redraw the list when metadata changes:
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(getActivity());
        // The controller can be null if the activity has not set one yet; then metadata changes
        // are not tracked.
        if (controller != null) {
            controller.registerCallback(mMediaControllerCallback);
        }


    }

    /**
     * mediaId may be 'playlist/Healcore' etc, so they should be filtered before sending to api
     */
    private String getFilteredMediaID() {
        // Requires mMediaId to be non-null. With any filter set, the id is cut at the first "/".
        // Example: "popular" with genreFilter "rock" and durationFilter "long" becomes
        // "popular?&category=rock&duration=long". "popular/x" with a filter becomes "popular"
        // without a query, because the list check compares the unsplit id. With no filters the id
        // is returned unchanged.
        String targetID = mMediaId;

        if (genreFilter.length() > 0 || durationFilter.length() > 0)
            targetID = mMediaId.split("/")[0];

        String targetFilters = "";

        if (mMediaId.equals("feed")
                || mMediaId.equals("featured")
                || mMediaId.equals("new tracks")
                || mMediaId.equals("popular")) {
            if (genreFilter.length() > 0) targetFilters+="&category="+genreFilter;
            if (durationFilter.length() > 0) targetFilters+="&duration="+durationFilter;
        }

        targetID += targetFilters.length() > 0 ? "?"+targetFilters : "";

        return targetID;
    }

    /**
     * Shows the edit item only for ids starting with "playlists/" and the filter item only for
     * "popular" or "feed"; each item is skipped while the activity has not created it.
     */
    private void invalidateMenu() {
        if (((MusicPlayerActivity) getActivity()).editMenuItem != null)
            ((MusicPlayerActivity) getActivity()).editMenuItem
                    .setVisible(mMediaId != null && mMediaId.startsWith("playlists/"));

        if (((MusicPlayerActivity) getActivity()).filterMenuItem != null)
            ((MusicPlayerActivity) getActivity()).filterMenuItem
                    .setVisible(mMediaId != null && (mMediaId.equals("popular") || mMediaId.equals("feed")));
    }

    /**
     * Each delivery replaces the whole adapter content, then stops the spinner. Any exception is
     * caught and logged, so a late delivery cannot crash the app.
     */
    private final MediaBrowserCompat.SubscriptionCallback mSubscriptionCallback =
            new MediaBrowserCompat.SubscriptionCallback() {
                @Override
                public void onChildrenLoaded(String parentId,
                        List<MediaBrowserCompat.MediaItem> children) {
                    try {
                        // An empty list forces the banner; with itemCount 0 it shows the "no data"
                        // text, unless the device is offline or playback is in error.
                        checkForUserVisibleErrors(children.isEmpty(), children.size());

                        mBrowserAdapterRv.clear();

                        mBrowserAdapterRv.addAll(children);
                        mBrowserAdapterRv.notifyDataSetChanged();

                        Utils.l("fragment onChildrenLoaded, parentId="+parentId+"  count="+children.size());

                        ((SwipeRefreshLayout) rootView.findViewById(R.id.srList)).setRefreshing(false);

                        // For a "tracks/" result started by a voice search, the first child is
                        // played at once.
                        if (parentId.startsWith("tracks/"))
                            if (((MusicPlayerActivity) getActivity()).mVoiceSearchParams != null)
                                ((MusicPlayerActivity) getActivity()).playFromSearch(children.get(0).getMediaId());

                    }
                    catch (Throwable t) {
                        Utils.l("Error on childrenloaded", t);
                    }
                }

                // Shows a toast and the generic error banner, then stops the spinner so the user
                // can retry with a swipe.
                @Override
                public void onError(String id) {
                    Utils.l("browse fragment subscription onError, id=" + id);
                    Toast.makeText(getActivity(), R.string.error_loading_media, Toast.LENGTH_LONG).show();
                    checkForUserVisibleErrors(true, 1);
                    ((SwipeRefreshLayout) rootView.findViewById(R.id.srList)).setRefreshing(false);
                }
            };

    /**
     * Media id of the row last marked as playing; used to redraw that row when playback moves on.
     */
    private String mediaIdOld = "";

    private final MediaControllerCompat.Callback mMediaControllerCallback =
            new MediaControllerCompat.Callback() {
                // Redraws only two rows, the one that was playing and the new one, instead of the
                // whole list; the new id is stored for the next change.
                @Override
                public void onMetadataChanged(MediaMetadataCompat metadata) {
                    super.onMetadataChanged(metadata);

                    if (metadata == null) {
                        return;
                    }

                    if (mBrowserAdapterRv != null) {
                        int oldIndex = mBrowserAdapterRv.getItemIndex(mediaIdOld);
                        mBrowserAdapterRv.notifyItemChanged(oldIndex);

                        mediaIdOld = metadata.getDescription().getMediaId();

                        int newIndex = mBrowserAdapterRv.getItemIndex(mediaIdOld);
                        mBrowserAdapterRv.notifyItemChanged(newIndex);
                    }
                }

                @Override
                public void onPlaybackStateChanged(PlaybackStateCompat state) {
                    super.onPlaybackStateChanged(state);
                    // Re-evaluates the banner with itemCount 1, so only the offline or
                    // playback-error cases can show it.
                    checkForUserVisibleErrors(false, 1);
                }
            };

    /**
     * Picks the banner text by priority: offline, then the playback state's error message, then
     * "no data" for zero items, then a generic error if forced. Example: online, no playback
     * error, itemCount 5 and forceError false hides the banner; itemCount 0 shows "no data".
     */
    private void checkForUserVisibleErrors(boolean forceError, int itemCount) {
        boolean showError = forceError;
        // If offline, message is about the lack of connectivity:
        if (!NetworkHelper.isOnline(getActivity())) {
            mErrorMessage.setText(R.string.error_no_connection);
            showError = true;
        } else {
            // Without an activity the controller can't be read, so the method leaves the banner as
            // it is.
            if (getActivity() == null) return;

            // otherwise, if state is ERROR and metadata!=null, use playback state error message:
            MediaControllerCompat controller = MediaControllerCompat.getMediaController(getActivity());
            if (controller != null
                    && controller.getMetadata() != null
                    && controller.getPlaybackState() != null
                    && controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_ERROR
                    && controller.getPlaybackState().getErrorMessage() != null) {
                mErrorMessage.setText(controller.getPlaybackState().getErrorMessage());
                showError = true;
            } else if (itemCount == 0) {
                // no data
                mErrorMessage.setText(R.string.no_data);
                showError = true;
            } else if (forceError) {
                // Finally, if the caller requested to show error, show a generic message:
                mErrorMessage.setText(R.string.error_loading_media);
                showError = true;
            }
        }
        mErrorMessage.setVisibility(showError ? View.VISIBLE : View.GONE);
        Utils.l("checkForUserVisibleErrors. forceError=", forceError,
                " showError=", showError,
                " isOnline=", NetworkHelper.isOnline(getActivity()));


    }

    /**
     * The root has no title. Otherwise both item callbacks prefer the title argument. On error the
     * media id itself is used, with a leading "user/" (5 characters) removed, so "user/abc"
     * becomes "Abc" after Utils.capitalize. On success the item's description title is used.
     * Exceptions are caught because the listener may already be cleared by onDetach.
     */
    private void updateTitle() {
        if ("__ROOT__".equals(mMediaId)) {
            mMediaFragmentListener.setToolbarTitle(null);
            return;
        }
        mMediaFragmentListener.getMediaBrowser().getItem(mMediaId,
                new MediaBrowserCompat.ItemCallback() {
                    @Override
                    public void onError(String mediaId) {
                        try {
                            if (mTitle != null) {
                                mMediaFragmentListener.setToolbarTitle(Utils.capitalize(mTitle));
                            }
                            else {
                                String title = mMediaId;
                                if (mMediaId.startsWith("user/"))
                                    title = mMediaId.substring(5);
                                mMediaFragmentListener.setToolbarTitle(Utils.capitalize(title));
                            }
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onItemLoaded(MediaBrowserCompat.MediaItem item) {
                        try {
                            if (mTitle != null) {
                                mMediaFragmentListener.setToolbarTitle(Utils.capitalize(mTitle));
                            }
                            else {
                                mMediaFragmentListener.setToolbarTitle(
                                        item.getDescription().getTitle());
                            }
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Registered in onStart and unregistered in onStop; it acts only once a media id has been
     * resolved.
     */
    private final BroadcastReceiver mConnectivityChangeReceiver = new BroadcastReceiver() {
        private boolean oldOnline = false;
        @Override
        public void onReceive(Context context, Intent intent) {
            // We don't care about network changes while this fragment is not associated
            // with a media ID (for example, while it is being initialized)
            if (mMediaId != null) {
                NetworkHelper.isOnline(context);
            }
        }
    };

    /**
     * Contract for the host activity; through MediaBrowserProvider it also supplies
     * getMediaBrowser, which most methods here use.
     */
    public interface MediaFragmentListener extends MediaBrowserProvider {
        void onMediaItemSelected(MediaBrowserCompat.MediaItem item);
        void setToolbarTitle(CharSequence title);
    }

    /**
     * Only ends the old subscription. The list loads under the new key the next time onConnected
     * runs, for example through refreshData.
     */
    public void setGenreFilter(String filter) {
        // The list is subscribed under its filtered id, so that subscription ends before the id
        // changes.
        if (mMediaId != null) mMediaFragmentListener.getMediaBrowser().unsubscribe(getFilteredMediaID());
        genreFilter = filter;
    }

    /**
     * Unsubscribes before the change for the same reason as setGenreFilter: the duration filter is
     * part of the subscription key.
     */
    public void setDurationFilter(String filter) {
        if (mMediaId != null) mMediaFragmentListener.getMediaBrowser().unsubscribe(getFilteredMediaID());
        durationFilter = filter;
    }

    private int scrollToItem = 0;
    /**
     * Scrolls to one past the stored position, then stores the current item count. Example: from 0
     * it scrolls to 1; if 20 items are loaded by then, the next run scrolls to 21.
     */
    private Runnable scroll = new Runnable() {
        @Override
        public void run() {
            RecyclerView rvData = (RecyclerView) rootView.findViewById(R.id.rvData);
            rvData.smoothScrollToPosition(scrollToItem + 1);
            scrollToItem = mBrowserAdapterRv.getItemCount();
        }
    };

    /**
     * Tap handler. Playable items switch mcpVars.playback_mode to the full player before the
     * shared click routing in onItemClicked.
     */
    private MediaRecyclerAdapter.ItemViewHolder.IItemHolderClicks clickListener = new MediaRecyclerAdapter.ItemViewHolder.IItemHolderClicks() {

        @Override
        public void onItemClick(int position) {
            if (mBrowserAdapterRv.getItem(position).isPlayable()) {
                mcpVars.playback_mode = 0; // fullplayer
                Utils.l("pre_toFull");
            }
            onItemClicked(position);
        }

        @Override
        public void onLongClick(int position) {
        }

        // Builds the per-item popup. Its first entry, the edit item, is visible only when a user
        // is logged in, the item's metadata is cached and its permalink equals the logged-in
        // user's permalink.
        @Override
        public void onMenuClick(View view, final int position) {
            PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
            popupMenu.inflate(R.menu.track_menu);

            MenuItem editTracksItem = popupMenu.getMenu().getItem(0);

            MediaMetadataCompat mmc = mcpVars.getMMCByMediaId(mBrowserAdapterRv.getItem(position).getDescription().getMediaId());

            editTracksItem.setVisible(Luser.isLoggedIn()
                    && mmc != null
                    && Luser.user.optString("permalink").equals(mmc.getString("permalink")));

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Returning false leaves the click unconsumed for other handlers; each case
                    // acts on the item at the captured adapter position.
                    switch (item.getItemId()) {
                        case R.id.action_details:
                            openTrackDetails(mBrowserAdapterRv.getItem(position).getDescription().getMediaId());
                            break;
                        case R.id.action_user:
                            openUserDetails(mBrowserAdapterRv.getItem(position).getDescription().getMediaId());
                            break;
                        case R.id.action_edit_track_item:
                            MediaMetadataCompat mmc = mcpVars.getMMCByMediaId(mBrowserAdapterRv.getItem(position).getDescription().getMediaId());
                            // Opens the edit page built by Sc.getEditUrlIframe from the cached
                            // item's tpermalink.
                            Utils.openUrlActivity(getActivity(), Sc.getEditUrlIframe(mmc.getString("tpermalink")));
                            break;
                        case R.id.action_comments:
                            Intent intent = new Intent(getActivity(), CommentsActivity.class);
                            intent.putExtra("id", mBrowserAdapterRv.getItem(position).getDescription().getMediaId());
                            intent.putExtra("color", 0);
                            // Passes the current playback position from mcpVars along with the
                            // item id.
                            intent.putExtra("currentPosition", mcpVars.currentPosition);

                            startActivity(intent);
                            break;
                        // The play actions map to the queue positions 0, 1 and -1 explained above
                        // addMediaToQueue.
                        case R.id.action_play_now:
                        {
                            String targetId = mBrowserAdapterRv.getItem(position).getDescription().getMediaId();
                            addMediaToQueue(targetId, 0);
                            break;
                        }
                        case R.id.action_play_next:
                        {
                            String targetId = mBrowserAdapterRv.getItem(position).getDescription().getMediaId();
                            addMediaToQueue(targetId, 1);
                            break;
                        }
                        case R.id.action_play_last:
                        {
                            String targetId = mBrowserAdapterRv.getItem(position).getDescription().getMediaId();
                            addMediaToQueue(targetId, -1);
                            break;
                        }
                        case R.id.action_play_all:
                            // Play all uses the same route as a normal tap, including the
                            // full-player mode switch.
                            onItemClick(position);
                            break;
                    }

                    return false;
                }

                // Opens the details screen for the item's user, using the cached permalink and
                // avatar_url.
                private void openUserDetails(String targetId) {
                    final MediaMetadataCompat mmc = mcpVars.getMMCByMediaId(targetId);
                    Bundle bndlAnimation =
                            ActivityOptions.makeCustomAnimation(getActivity(), R.anim.item_slide_fade_down, android.R.anim.fade_out).toBundle();
                    Intent i = new Intent(getActivity(), DetailsActivity.class);
                    i.putExtra("permalink", mmc.getString("permalink"));
                    i.putExtra("artwork_url", mmc.getString("avatar_url"));
                    startActivity(i, bndlAnimation);
                }

                // Opens the details screen for the track; the art URI gets "/w500" replaced by
                // "/w1000", so ".../w500/a.jpg" becomes ".../w1000/a.jpg".
                private void openTrackDetails(String mediaId) {
                    final MediaMetadataCompat mmc = mcpVars.getMMCByMediaId(mediaId);

                    Intent i = new Intent(getActivity(), DetailsActivity.class);
                    i.putExtra("id", mmc.getDescription().getMediaId());
                    i.putExtra("artwork_url", mmc.getString(MediaMetadataCompat.METADATA_KEY_ART_URI).replace("/w500", "/w1000"));
                    Bundle bndlAnimation =
                            ActivityOptions.makeCustomAnimation(getActivity(), R.anim.item_slide_fade_down, android.R.anim.fade_out).toBundle();
                    startActivity(i, bndlAnimation);
                }
            });

            popupMenu.show();
        }

        // position: 0 plays now, 1 plays next, -1 appends to the queue
        private void addMediaToQueue(String targetId, int position) {
            // Sends the queue command to MusicService through startService; the service reads the
            // action, CMD_NAME, id and pos extras.
            Intent startIntent = new Intent(getActivity(), MusicService.class);
            startIntent.setAction("at.quatevo.android.ACTION_CMD");
            startIntent.putExtra("CMD_NAME", "CMD_ADD_TO_QUEUE");
            startIntent.putExtra("id", targetId);
            startIntent.putExtra("pos", position);
            getActivity().startService(startIntent);
        }
    };

    /**
     * Long-press handler: it sets mcpVars.playback_mode to preview, then takes the same routing as
     * a tap; its tap and menu hooks do nothing.
     */
    private MediaRecyclerAdapter.ItemViewHolder.IItemHolderClicks touchListener = new MediaRecyclerAdapter.ItemViewHolder.IItemHolderClicks() {
        @Override
        public void onItemClick(int position) {
        }

        @Override
        public void onLongClick(int position) {
            Utils.l("pre_toPreview");
            mcpVars.playback_mode = 1; // preview
            onItemClicked(position);
        }

        @Override
        public void onMenuClick(View view, int position) {
        }
    };
}
