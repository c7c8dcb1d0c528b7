/*
 * Shows a TV search screen whose results appear as rows of media cards. Typing is debounced on a
 * Handler, while submitting searches at once. Each search clears the rows and asks
 * MusicSearchProvider for matches asynchronously. When the callback fires, addRows groups the
 * returned MediaItems into one ListRow per label taken from each media ID. Selecting a card
 * changes the background, and clicking one either starts playback or opens a details screen. The
 * host activity must implement MediaFragmentListener, and initialize only works after onAttach has
 * stored that listener.
 */
package at.quatevo.android.ui.tv;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.util.Log;

import androidx.leanback.app.SearchSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.SpeechRecognitionCallback;

import at.quatevo.android.R;
import at.quatevo.android.model.MusicSearchProvider;
import at.quatevo.android.utils.MediaHelper;
import at.quatevo.android.utils.MediaIDHelper;
import at.quatevo.android.utils.PicassoBackgroundManager;
import at.quatevo.android.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchFragment extends SearchSupportFragment implements SearchSupportFragment.SearchResultProvider {

    private static final String TAG = SearchFragment.class.getSimpleName();

    /**
     * Request code for the external speech recognizer; onActivityResult acts only on this code.
     */
    private static final int REQUEST_SPEECH = 0x00000010;

    /**
     * Top-level rows adapter handed to leanback by getResultsAdapter; each entry is a ListRow
     * built by addRows.
     */
    private ArrayObjectAdapter mAdapter;
    /**
     * Current query text, read by doSearch() when either the debounced Runnable or a submit runs
     * it.
     */
    String mQuery = "";
    /**
     * Bound to the looper of the thread that constructs the fragment; used both to delay and to
     * cancel pending searches.
     */
    Handler handler = new Handler();

    /**
     * Made in onCreate for this fragment's activity.
     */
    private PicassoBackgroundManager picassoBackgroundManager = null;

    /**
     * Assigned only in initialize(), so it stays null until that is called; onStop checks for null
     * before using it.
     */
    private MediaBrowserCompat mMediaBrowser;
    /**
     * Host activity cast in onAttach and cleared in onDetach.
     */
    private MediaFragmentListener mMediaFragmentListener;
    private MusicSearchProvider mMusicProvider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMusicProvider = new MusicSearchProvider();
        mAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        // Registering as the provider makes leanback call getResultsAdapter and the onQueryText
        // callbacks below.
        setSearchResultProvider(this);
        setOnItemViewClickedListener(new ItemViewClickedListener());
        setOnItemViewSelectedListener(new ItemViewSelectedListener());
        picassoBackgroundManager = new PicassoBackgroundManager(getActivity());
        // Without RECORD_AUDIO, voice input is sent to an external recognizer activity through
        // startActivityForResult instead of the built-in recognizer.
        if (!Utils.hasPermission(getActivity(), Manifest.permission.RECORD_AUDIO)) {
            Log.v(TAG, "no permission RECORD_AUDIO");
            // SpeechRecognitionCallback is not required and if not provided recognition will be handled
            // using internal speech recognizer, in which case you must have RECORD_AUDIO permission
            setSpeechRecognitionCallback(new SpeechRecognitionCallback() {
                @Override
                public void recognizeSpeech() {
                    Log.v(TAG, "recognizeSpeech");
                    try {
                        startActivityForResult(getRecognizerIntent(), REQUEST_SPEECH);
                    } catch (ActivityNotFoundException e) {
                        // A missing recognizer is only logged, so voice search then does nothing.
                        Log.e(TAG, "Cannot find activity for speech recognizer", e);
                    }
                }
            });
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement MediaFragmentListener.
        mMediaFragmentListener = (MediaFragmentListener) activity;
    }

    public void initialize() {
        Utils.l("subscribeToData");
        mMediaBrowser = mMediaFragmentListener.getMediaBrowser();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mMediaFragmentListener = null;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mMediaBrowser != null && mMediaBrowser.isConnected()) {
            Utils.l("onstop browser connected");
        }
    }

    public void focusOnSearch() {
        // getView() is null before the view is created, so this must only be called while the view
        // exists.
        getView().findViewById(R.id.lb_search_bar).requestFocus();
    }


    public boolean hasResults() {
        // Counts category rows, not individual result items.
        return mAdapter.size() > 0;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "onActivityResult requestCode=" + requestCode +
                " resultCode=" + resultCode + " data=" + data);
        // Cancelled results and other request codes are ignored; passing true submits the
        // recognized text as a query.
        if (requestCode == REQUEST_SPEECH && resultCode == Activity.RESULT_OK) {
            setSearchQuery(data, true);
        }
    }

    @Override
    public ObjectAdapter getResultsAdapter() {
        Log.d(TAG, "getResultsAdapter" );
        Log.d(TAG, mAdapter.toString() );
        return mAdapter;
    }

    @Override
    public boolean onQueryTextChange(String newQuery) {
        Log.i(TAG, String.format("Search Query Text Change %s", newQuery));
        mQuery = newQuery;
        // Dropping every pending callback means only the last change within 2500 ms triggers a
        // search; typing "a" then "ab" one second later gives one search for "ab" at 3.5 s.
        handler.removeCallbacksAndMessages(null);
        // debounce typing before searching
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                doSearch();
            }
        }, 2500);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(final String query) {
        Log.i(TAG, String.format("Search Query Text Submit %s", query));
        mQuery = query;
        // Cancels any pending debounced search so a submit does not search twice.
        handler.removeCallbacksAndMessages(null);
        doSearch();
        return true;
    }

    /**
     * Lets other code run a search for a given query through the same path as typing.
     */
    public void doSearch(String q) {
        mQuery = q;
        doSearch();
    }

    public void doSearch() {
        Utils.l("search:" + mQuery);
        // Empties the visible rows at once while the asynchronous search runs.
        mAdapter.clear();
        MusicSearchProvider.retrieveMediaAsync(getActivity(), mQuery, true, new MusicSearchProvider.Callback() {
            @Override
            public void onMusicCatalogReady(boolean success) {
                // Results are read from the provider's static state, not passed to the callback.
                // An earlier search's callback may have shown the same results, so rows are
                // cleared first.
                List<MediaBrowserCompat.MediaItem> searchResult = MusicSearchProvider.getChildren();
                mAdapter.clear();
                addRows(searchResult);
            }
        });
    }

    /**
     * Groups items by a label taken from the media ID. For example,
     * "music/genres/rock|music/genres" splits to "music/genres/rock", is cut to "rock", and is
     * then capitalized. An ID without '|', such as "albums/42", takes its first '/' segment,
     * "albums".
     */
    private void addRows(List<MediaBrowserCompat.MediaItem> items) {
        // Maps each label to its row adapter; types keeps labels in first-seen order because
        // HashMap iteration order is unspecified.
        HashMap<String, ArrayObjectAdapter> rowAdapters = new HashMap<>();
        ArrayObjectAdapter adapter;
        List<String> types = new ArrayList<>();

        for (int j = 0; j < items.size(); j++) {
            MediaBrowserCompat.MediaItem current = items.get(j);
            String mediaID = current.getDescription().getMediaId();
            if(mediaID.contains("|")) {
                // The row label is the part before '|', cut after its last '/', then passed
                // through Utils.capitalize.
                mediaID = mediaID.split("\\|")[0].substring(mediaID.split("\\|")[0].lastIndexOf("/")+1); // mediaID|mediaID of parent
                mediaID = Utils.capitalize(mediaID);
            } else {
                mediaID = Utils.capitalize(mediaID.split("/")[0]); // mediaID
            }

            adapter = rowAdapters.get(mediaID);
            if (adapter == null) {
                adapter = new ArrayObjectAdapter(new CardPresenter());
                rowAdapters.put(mediaID, adapter);
                types.add(mediaID);
            }
            adapter.add(current);
        }

        // Rows are added in the order their labels first appeared in the results.
        for (int i = 0; i < types.size(); i++) {
            HeaderItem searchCategory = new HeaderItem(types.get(i));
            mAdapter.add(new ListRow(searchCategory, rowAdapters.get(types.get(i))));
        }
    }

    private final class ItemViewSelectedListener implements OnItemViewSelectedListener {
        @Override
        public void onItemSelected(Presenter.ViewHolder itemViewHolder,
                                   Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
            // Updates the screen background for whichever item gains focus.
            Utils.setUserBackground(picassoBackgroundManager, getActivity(), item);
        }
    }

    private final class ItemViewClickedListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {
            // Clicks on anything other than a MediaItem are ignored.
            if (item instanceof MediaBrowserCompat.MediaItem) {
                MediaBrowserCompat.MediaItem mediaItem = (MediaBrowserCompat.MediaItem) item;
                if (mediaItem.isPlayable()) {
                    // Without a media controller playback cannot be started, so the click is
                    // dropped.
                    if (MediaControllerCompat.getMediaController(getActivity()) == null) {
                        Utils.l("Ignoring click. Media Controller is null. mediaId=", mediaItem.getMediaId());
                        return;
                    }
                    // A playable item that is not already playing goes to playback. One that is
                    // already playing, like a non-playable item, falls through to the details
                    // screen.
                    if (!MediaIDHelper.isMediaItemPlaying(getActivity(), mediaItem)) {
                        MediaHelper.handlePlayableItemClicked(getActivity(), mediaItem);
                        return;
                    }
                }

                Intent intent = MediaHelper.getDetailsIntent(getActivity(), mediaItem);
                startActivity(intent);
            }
        }
    }

    /**
     * Contract the host activity must meet so initialize() can obtain the MediaBrowserCompat.
     */
    public interface MediaFragmentListener {
        public MediaBrowserCompat getMediaBrowser();
    }
}
