/*
 * Supplies a fragment whose whole view is a single ProgressBar, used as a loading indicator. When
 * the container is a FrameLayout, the spinner is sized 100 by 100 and centered.
 */
package at.quatevo.android.ui.tv;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class SpinnerFragment extends Fragment {
    /**
     * Passed to FrameLayout.LayoutParams as raw pixels, not dp.
     */
    private static final int SPINNER_WIDTH = 100;
    private static final int SPINNER_HEIGHT = 100;
    private static final String TAG = SpinnerFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ProgressBar progressBar = new ProgressBar(container.getContext());
        // Other container types leave the ProgressBar with the layout params its parent assigns.
        if (container instanceof FrameLayout) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    SPINNER_WIDTH, SPINNER_HEIGHT, Gravity.CENTER);
            progressBar.setLayoutParams(layoutParams);
        }
        return progressBar;
    }

}
