package at.quatevo.android.ui.tv;

import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;

import androidx.annotation.NonNull;
import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;

import at.quatevo.android.model.MusicProvider;
import at.quatevo.android.utils.MediaHelper;
import at.quatevo.android.utils.Sc;

import java.util.List;

/**
 * A grid of one category's items (extras "at.quatevo.android.MEDIA_ID" and
 * "at.quatevo.android.BROWSE_TITLE"). Selecting an item in the last line loads the next page, as
 * the phone list does when scrolled to its end.
 */
public class TvVerticalGridActivity extends TvMediaActivity {

    private static final int COLUMNS = 5;

    private String mMediaId;
    private ArrayObjectAdapter mAdapter;
    /**
     * Set while a page loads, so further selections start no other load.
     */
    private boolean mLoading = false;
    private boolean noMoreResults = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMediaId = getIntent().getStringExtra("at.quatevo.android.MEDIA_ID");

        VerticalGridSupportFragment grid = new VerticalGridSupportFragment();
        grid.setTitle(getIntent().getCharSequenceExtra("at.quatevo.android.BROWSE_TITLE"));
        VerticalGridPresenter gridPresenter = new VerticalGridPresenter();
        gridPresenter.setNumberOfColumns(COLUMNS);
        grid.setGridPresenter(gridPresenter);
        mAdapter = new ArrayObjectAdapter(new CardPresenter());
        grid.setAdapter(mAdapter);
        grid.setOnItemViewClickedListener(new OnItemViewClickedListener() {
            @Override
            public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                      RowPresenter.ViewHolder rowViewHolder, Row row) {
                MediaBrowserCompat.MediaItem mediaItem = (MediaBrowserCompat.MediaItem) item;
                if (mediaItem.isPlayable()) {
                    MediaHelper.handlePlayableItemClicked(TvVerticalGridActivity.this, mediaItem);
                } else {
                    startActivity(MediaHelper.getDetailsIntent(TvVerticalGridActivity.this, mediaItem));
                }
            }
        });
        grid.setOnItemViewSelectedListener(new OnItemViewSelectedListener() {
            @Override
            public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                                       RowPresenter.ViewHolder rowViewHolder, Row row) {
                // The empty grid reports a null selection, which starts no load.
                if (item != null && mAdapter.indexOf(item) >= mAdapter.size() - COLUMNS) {
                    loadMore();
                }
            }
        });
        // The grid is configured here, before its view exists, so it is added in code and not
        // from a layout (where its view would be made before the presenter is set).
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, grid).commit();
    }

    @Override
    protected void onMediaControllerConnected() {
        // A reconnect brings back the earlier subscription, so it is dropped first.
        getMediaBrowser().unsubscribe(mMediaId);
        getMediaBrowser().subscribe(mMediaId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(@NonNull String parentId, @NonNull List<MediaBrowserCompat.MediaItem> children) {
                mAdapter.clear();
                mAdapter.addAll(0, children);
            }
        });
    }

    private void loadMore() {
        // The genre list of the root has no pages, and a short page is a category's last.
        if (mLoading || noMoreResults || mAdapter.size() % Sc.trackResultsLimit != 0 || "genres".equals(mMediaId)) return;
        mLoading = true;
        MusicProvider.CallbackRemote callback = new MusicProvider.CallbackRemote() {
            @Override
            public void onMusicReady(List<MediaBrowserCompat.MediaItem> children) {
                mLoading = false;
                // Both loaders hand back every page so far, so a list no longer than the grid's
                // means the category has ended. Only the new items are appended, which keeps
                // the selection where it is.
                if (children == null || children.size() <= mAdapter.size()) {
                    noMoreResults = true;
                    return;
                }
                mAdapter.addAll(mAdapter.size(), children.subList(mAdapter.size(), children.size()));
            }
        };
        if (mMediaId.startsWith("genre/")) {
            MusicProvider.retrieveGenreAsync(this, mMediaId, callback);
        } else {
            MusicProvider.retrieveMediaAsync(this, mMediaId, callback);
        }
    }
}
