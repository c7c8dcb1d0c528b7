package at.quatevo.android.ui.tv;

import android.content.Intent;
import android.os.Bundle;

import at.quatevo.android.R;
import at.quatevo.android.data.FetchService;

/**
 * The TV start screen: hosts TvBrowseFragment, whose rows are requested once the MediaController
 * is set.
 */
public class TvBrowseActivity extends TvMediaActivity implements TvBrowseFragment.MediaFragmentListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tv_activity_browse);
        // Prefetches the first page of the feed or of popular into the content provider.
        startService(new Intent(this, FetchService.class));
    }

    @Override
    protected void onMediaControllerConnected() {
        ((TvBrowseFragment) getSupportFragmentManager().findFragmentById(R.id.main_browse_fragment))
                .initializeWithMediaId(null);
    }
}
