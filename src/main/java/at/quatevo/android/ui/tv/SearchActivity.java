package at.quatevo.android.ui.tv;

import android.os.Bundle;

import at.quatevo.android.R;

/**
 * Hosts the TV SearchFragment; the MediaController set on connecting lets a click on a result
 * play it.
 */
public class SearchActivity extends TvMediaActivity implements SearchFragment.MediaFragmentListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tv_activity_search);
    }

    @Override
    protected void onMediaControllerConnected() {
        ((SearchFragment) getSupportFragmentManager().findFragmentById(R.id.search_fragment)).initialize();
    }
}
