package at.quatevo.android.ui.tv;

import androidx.fragment.app.FragmentActivity;

// SKELETON (filled in by its issue)
public class SearchActivity extends FragmentActivity {
}
