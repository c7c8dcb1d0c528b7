/*
 * Builds the Leanback browse screen from a MediaBrowserCompat subscription. initializeWithMediaId
 * subscribes to a given or root id, and mSubscriptionCallback turns each child into a header row;
 * browsable children get their own subscription, whose RowSubscriptionCallback fills that row's
 * adapter. When the media controller reports a non-empty queue, a now-playing row is placed first,
 * and mMediaControllerCallback refreshes it on metadata and queue changes. Clicks are dispatched
 * by media id to app actions, playback, the details screen or the playback activity. The host must
 * implement MediaFragmentListener before initializeWithMediaId runs, and onStop unsubscribes the
 * tracked ids while the browser is connected and unregisters the controller callback.
 */
package at.quatevo.android.ui.tv;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserCompat.SubscriptionCallback;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.SectionRow;

import at.quatevo.android.R;
import at.quatevo.android.recommendation.RecommendationFactory;
import at.quatevo.android.utils.HttpCache;
import at.quatevo.android.utils.Luser;
import at.quatevo.android.utils.MediaHelper;
import at.quatevo.android.utils.PicassoBackgroundManager;
import at.quatevo.android.utils.QueueHelper;
import at.quatevo.android.utils.Utils;
import at.quatevo.android.utils.mcpVars;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import static at.quatevo.android.utils.Utils.l;

/**
 * Android TV Fragment.
 */
public class TvBrowseFragment extends BrowseSupportFragment {
    
    /**
     * Top-level adapter holding section rows and list rows; it is created in loadRows and cleared
     * and refilled on each root load.
     */
    private ArrayObjectAdapter mRowsAdapter;
    /**
     * Adapter of the now-playing row; it stays null until a root load finds a non-empty queue, so
     * updateNowPlayingList does nothing before that.
     */
    private ArrayObjectAdapter mNowPlayingAdapter;
    /**
     * Taken from the host in initializeWithMediaId and null until then, which onStop checks before
     * unsubscribing.
     */
    private MediaBrowserCompat mMediaBrowser;
    /**
     * Media ids with a live subscription, so a repeated subscribe can replace the old one and
     * onStop can unsubscribe each id.
     */
    private HashSet<String> mSubscribedMediaIds;
    private MediaFragmentListener mMediaFragmentListener;
    /**
     * Index of the next mainResults entry to recommend; it only grows after a successful send and
     * lives as long as this fragment instance.
     */
    int recommendationCounter = 0;
    private PicassoBackgroundManager picassoBackgroundManager = null;
    /**
     * Updates the now playing rows with the given data.
     */
    private void updateNowPlayingList(List<MediaSessionCompat.QueueItem> queue, long activeId) {
        // Null until a root load has built the now-playing row.
        if (mNowPlayingAdapter != null) {
            mNowPlayingAdapter.clear();
            // When playing a particular item, remove the items before it from the now playing queue
            if (activeId != MediaSessionCompat.QueueItem.UNKNOWN_ID) {
                // The iterator removes from the passed list itself: with queue ids 5, 6, 7 and
                // active id 6, item 5 is dropped and 6, 7 remain, while an active id absent from
                // the queue leaves the list empty.
                Iterator<MediaSessionCompat.QueueItem> it = queue.iterator();
                while (it.hasNext()) {
                    MediaSessionCompat.QueueItem item = it.next();
                    if (activeId != item.getQueueId()) {
                        it.remove();
                    } else {
                        break;
                    }
                }
            }
            // Inserts the trimmed queue at position 0 of the adapter that was just cleared.
            mNowPlayingAdapter.addAll(0, queue);
        }
    }
    /**
     * Receiver of media controller metadata and queue changes.
     */
    private final MediaControllerCompat.Callback mMediaControllerCallback =
            new MediaControllerCompat.Callback() {
                @Override
                public void onMetadataChanged(MediaMetadataCompat metadata) {
                    l("MetadataChanged:" + metadata);
                    // Null metadata skips the whole refresh.
                    if (metadata == null) return;
                    MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(getActivity());
                    // Without a playback state the active id is UNKNOWN_ID, so the queue is shown
                    // untrimmed.
                    long activeId = mediaController.getPlaybackState() == null ? MediaSessionCompat.QueueItem.UNKNOWN_ID
                            : mediaController.getPlaybackState().getActiveQueueItemId();
                    updateNowPlayingList(mediaController.getQueue(), activeId);
                    // Notifies every row, not just the now-playing one, so all presenters rebind.
                    mRowsAdapter.notifyArrayItemRangeChanged(0, mRowsAdapter.size());
                }

                @Override
                public void onQueueChanged(List<MediaSessionCompat.QueueItem> queue) {
                    l("QueueChanged");
                    MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(getActivity());
                    long activeId = mediaController.getPlaybackState() == null ? MediaSessionCompat.QueueItem.UNKNOWN_ID
                            : mediaController.getPlaybackState().getActiveQueueItemId();
                    // Uses the queue delivered with the callback instead of reading it again from
                    // the controller.
                    updateNowPlayingList(queue, activeId);
                    mRowsAdapter.notifyArrayItemRangeChanged(0, mRowsAdapter.size());
                }
            };
    /**
     * Processes results from a subscription to a MediaSession.
     */
    private final SubscriptionCallback mSubscriptionCallback =
            new SubscriptionCallback() {
                @Override
                public void onChildrenLoaded(@NonNull String parentId,
                                             @NonNull final List<MediaBrowserCompat.MediaItem> children) {
                    // A reload replaces every row, including a previous now-playing row.
                    mRowsAdapter.clear();
                    CardPresenter cardPresenter = new CardPresenter();
                    MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(getActivity());
                    for (int i = 0; i < children.size(); i++) {
                        final MediaBrowserCompat.MediaItem mediaItem = children.get(i);
                        // Each child must carry a title and an icon URI, since both are read
                        // without null checks.
                        String title = (String) mediaItem.getDescription().getTitle();
                        String art = mediaItem.getDescription().getIconUri().toString();
                        // Children titled feed, popular or refresh, in any case, get a section row
                        // placed before their own list row, headed "Your resources", "Discover"
                        // and an empty spacer.
                        if (title.toLowerCase().equals("feed")){//your resources
                            mRowsAdapter.add(new SectionRow(new IconHeaderItem("Your resources")));
                        }
                        if (title.toLowerCase().equals("popular")){// discover
                            mRowsAdapter.add(new SectionRow(new IconHeaderItem("Discover")));
                        }
                        if (title.toLowerCase().equals("refresh")){// space
                            mRowsAdapter.add(new SectionRow(new IconHeaderItem("")));
                        }
                        // The header id is the child's index i, so for three children the ids are
                        // 0, 1 and 2.
                        IconHeaderItem header = new IconHeaderItem(i, title, art);
                        ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(cardPresenter);
                        mRowsAdapter.add(new ListRow(header, listRowAdapter));
                        if (mediaItem.isPlayable()) {
                            // If the media item is playable, we already know about it and just need to
                            // add it to the adapter.
                            listRowAdapter.add(mediaItem);
                        } else if (mediaItem.isBrowsable()) {
                            // If the media item is browseable, it represents a collection of songs that
                            // need to be queried in order to display them.
                            subscribeToMediaId(mediaItem.getMediaId(),
                                    new RowSubscriptionCallback(listRowAdapter));
                        } else {
                            l("Item should be playable or browsable.");
                        }
                    }
                    // Add a row to show currently playing items.
                    if (mediaController.getQueue() != null && !mediaController.getQueue().isEmpty()) {
                        // The now-playing header id is children.size(), one past the last child
                        // index, so it differs from every child header id.
                        IconHeaderItem nowPlayingHeader =
                                new IconHeaderItem(children.size(), getString(R.string.now_playing), "_equalizer");
                        mNowPlayingAdapter = new ArrayObjectAdapter(cardPresenter);
                        ListRow row = new ListRow(nowPlayingHeader, mNowPlayingAdapter);
                        row.setId(1L);
                        // Inserted at position 0 after all child rows were added, so it appears
                        // above them.
                        mRowsAdapter.add(0, row);
                        long activeId = mediaController.getPlaybackState() == null ? MediaSessionCompat.QueueItem.UNKNOWN_ID
                                : mediaController.getPlaybackState().getActiveQueueItemId();
                        updateNowPlayingList(mediaController.getQueue(), activeId);
                    }
                    mRowsAdapter.notifyArrayItemRangeChanged(0, children.size());
                }
                @Override
                public void onError(@NonNull String id) {
                    l("SubscriptionCallback subscription onError, id=" + id);
                }
            };
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The set is created here, and subscribeToMediaId relies on it, so initializeWithMediaId
        // must run after this callback.
        mSubscribedMediaIds = new HashSet<>();
        setSearchAffordanceColor(getResources().getColor(R.color.tv_search_button));
        loadRows();
        setupEventListeners();

        // Every header, whether of a section row or a list row, is drawn by an
        // IconHeaderItemPresenter.
        setHeaderPresenterSelector(new PresenterSelector() {
            @Override
            public Presenter getPresenter(Object o) {
                return new IconHeaderItemPresenter();
            }
        });
        // ItemViewSelectedListener uses this manager to change the background on each selection.
        picassoBackgroundManager = new PicassoBackgroundManager(getActivity());
    }
    private void loadRows() {
        mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        setAdapter(mRowsAdapter);
    }
    private void setupEventListeners() {
        setOnItemViewSelectedListener(new ItemViewSelectedListener());
        setOnItemViewClickedListener(new OnItemViewClickedListener() {
            @Override
            public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                      RowPresenter.ViewHolder rowViewHolder, Row row) {
                // Media items are matched on media id first: new_waveform, login, logout, eq and
                // refresh trigger app actions and return; any other item plays when playable and
                // opens its details otherwise.
                if (item instanceof MediaBrowserCompat.MediaItem) {
                    MediaBrowserCompat.MediaItem clickedItem = (MediaBrowserCompat.MediaItem) item;
                    if ("new_waveform".equals(clickedItem.getDescription().getMediaId())){
                        RecommendationFactory recommendationFactory = new RecommendationFactory(getActivity().getApplicationContext());
                        // Sends the mainResults entry at recommendationCounter. When mainResults
                        // is null or used up, only a toast is shown and the counter stays the same.
                        if (mcpVars.mainResults!=null && mcpVars.mainResults.size()>recommendationCounter) {
                            // With three mainResults entries and the counter at 2, entry 2 is sent
                            // and the counter becomes 3; later clicks show the failure toast until
                            // mainResults holds more than three entries.
                            recommendationFactory.recommend(recommendationCounter, mcpVars.mainResults.get(recommendationCounter), 1);
                            Toast.makeText(getActivity(), "Recommendation sent (item " + recommendationCounter + ")", Toast.LENGTH_SHORT).show();
                            recommendationCounter++;
                        }else{
                            Toast.makeText(getActivity(), "Recommendation unsuccessful (video data not prepared yet)", Toast.LENGTH_SHORT).show();

                        }
                        return;
                    }
                    if ("login".equals(clickedItem.getDescription().getMediaId())){
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        // Opens LoginActivity, expecting a result under request code 11000.
                        startActivityForResult(intent, 11000);
                        return;
                    }
                    if ("logout".equals(clickedItem.getDescription().getMediaId())){
                        // Clears the token and the stored user, then recreates the activity so the
                        // screen is set up again after logout.
                        Luser.token = null;
                        Luser.setUser(null,null,getActivity());
                        getActivity().recreate();
                        return;
                    }
                    if ("eq".equals(clickedItem.getDescription().getMediaId())){
                        Intent intent = new Intent(getActivity(), EqActivity.class);
                        startActivity(intent);
                        return;
                    }
                    if ("refresh".equals(clickedItem.getDescription().getMediaId())){
                        // Drops the cached results, replaces the per-genre map with an empty one
                        // and calls HttpCache.deleteOldFiles with true before recreating, so the
                        // next load cannot reuse them.
                        mcpVars.mainResults = null;
                        mcpVars.mMusicListByGenre = new ConcurrentHashMap<>();
                        HttpCache.deleteOldFiles(getActivity(), true);
                        getActivity().recreate();
                        return;
                    }
                    if (clickedItem.isPlayable()) {
                        MediaHelper.handlePlayableItemClicked(getActivity(), clickedItem);

                    } else {
                        Intent intent = MediaHelper.getDetailsIntent(getActivity(), clickedItem);
                        startActivity(intent);
                    }
                } else if (item instanceof MediaSessionCompat.QueueItem) {
                    // Queue items only come from the now-playing row.
                    MediaSessionCompat.QueueItem clickedItem = (MediaSessionCompat.QueueItem) item;
                    MediaControllerCompat mediaController =
                            MediaControllerCompat.getMediaController(getActivity());
                    // Skips to the item only when it is not already playing, so clicking the
                    // current track opens the player without restarting it.
                    if (!QueueHelper.isQueueItemPlaying(getActivity(), clickedItem)) {
                        mediaController.getTransportControls()
                                .skipToQueueItem(clickedItem.getQueueId());
                    }
                    Intent intent = new Intent(getActivity(), TvPlaybackActivity.class);
                    // The playback activity receives the media id under the extra key "id".
                    intent.putExtra("id",clickedItem.getDescription().getMediaId());
                    startActivity(intent);
                }
            }
        });
        setOnSearchClickedListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                l("In-app search");
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                startActivity(intent);
            }
        });
    }
    private final class ItemViewSelectedListener implements OnItemViewSelectedListener {
        @Override
        public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                                   RowPresenter.ViewHolder rowViewHolder, Row row) {
            try {
                // The whole body sits in a try block, so any exception here, such as a missing
                // icon URI, only prints a stack trace and focus navigation goes on.
                Utils.setUserBackground(picassoBackgroundManager, getActivity(),item);

                // Both item kinds feed their icon URI to the background manager with a delay.
                if (item != null && item instanceof MediaBrowserCompat.MediaItem) {
                    picassoBackgroundManager.updateBackgroundWithDelay(((MediaBrowserCompat.MediaItem) item).getDescription().getIconUri().toString(), true);
                } else if (item != null && item instanceof MediaSessionCompat.QueueItem) {
                    picassoBackgroundManager.updateBackgroundWithDelay(((MediaSessionCompat.QueueItem) item).getDescription().getIconUri().toString(), true);

                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }
    public interface MediaFragmentListener {
        MediaBrowserCompat getMediaBrowser();
    }
    // Fills a list row adapter with the loaded children.
    private class RowSubscriptionCallback extends SubscriptionCallback {
        /**
         * Adapter of the one list row this callback fills; the row was created in
         * onChildrenLoaded.
         */
        private final ArrayObjectAdapter mListRowAdapter;

        public RowSubscriptionCallback(ArrayObjectAdapter listRowAdapter) {
            mListRowAdapter = listRowAdapter;
        }
        @Override
        public void onChildrenLoaded(@NonNull String parentId,
                                     @NonNull List<MediaBrowserCompat.MediaItem> children) {
            // Cleared first so a resubscribe replaces the row's items instead of appending to
            // them.
            mListRowAdapter.clear();
            if (children != null) {
                for (final MediaBrowserCompat.MediaItem mediaItem : children) {
                    mListRowAdapter.add(mediaItem);
                }
                mListRowAdapter.notifyArrayItemRangeChanged(0, children.size());
            }
        }
        @Override
        public void onError(@NonNull String id) {
            l("RowSubscriptionCallback subscription onError, id=", id);
        }
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Headers are shown, and Back moves from the content to the headers pane.
        setHeadersState(HEADERS_ENABLED);//disable: HEADERS_HIDDEN enable: HEADERS_ENABLED
        setHeadersTransitionOnBackEnabled(true);
        // Get the media fragment listener.
        try {
            // A host that does not implement the interface leaves mMediaFragmentListener null, so
            // a later initializeWithMediaId call would throw NullPointerException.
            mMediaFragmentListener = (MediaFragmentListener) context;
        } catch (ClassCastException e) {
            l("TVBrowseFragment can only be attached to an activity that "
                    + "implements MediaFragmentListener", e);
        }
    }
    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onStop() {
        super.onStop();
        // Remove all the subscriptions.
        if (mMediaBrowser != null && mMediaBrowser.isConnected()) {
            // Each tracked id is unsubscribed and the set emptied; when the browser is null or
            // disconnected, the set keeps its ids.
            for (String id : mSubscribedMediaIds) {
                mMediaBrowser.unsubscribe(id);
            }
            mSubscribedMediaIds.clear();
        }
        // Unregister the media controller.
        MediaControllerCompat mediaController =
                MediaControllerCompat.getMediaController(getActivity());
        if (mediaController != null) {
            // Pairs with the registration in initializeWithMediaId.
            mediaController.unregisterCallback(mMediaControllerCallback);
        }
    }
    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment keeps no reference to the detached activity.
        mMediaFragmentListener = null;
    }
    /**
     * Obtains the initial data.
     */
    public void initializeWithMediaId(String mediaId) {
        l("subscribeToData");
        mMediaBrowser = mMediaFragmentListener.getMediaBrowser();
        // A null id falls back to the browser's root id.
        if (mediaId == null) {
            mediaId = mMediaBrowser.getRoot();
        }
        // The root subscription goes through mSubscriptionCallback, which builds all rows.
        subscribeToMediaId(mediaId, mSubscriptionCallback);
        // Register a callback with the media controller
        MediaControllerCompat mediaController =
                MediaControllerCompat.getMediaController(getActivity());
        // If the activity has no media controller yet, no callback is registered and the
        // now-playing row is not refreshed later.
        if (mediaController != null) {
            mediaController.registerCallback(mMediaControllerCallback);
        }
    }
    /**
     * Subscribes to a MediaSession id.
     */
    private void subscribeToMediaId(String mediaId, SubscriptionCallback callback) {
        // An id already in the set is unsubscribed first so the new callback replaces the old one;
        // subscribing the same id twice leaves one entry in the set and one active subscription.
        if (mSubscribedMediaIds.contains(mediaId)) {
            mMediaBrowser.unsubscribe(mediaId);
        } else {
            mSubscribedMediaIds.add(mediaId);
        }
        mMediaBrowser.subscribe(mediaId, callback);
    }
}
