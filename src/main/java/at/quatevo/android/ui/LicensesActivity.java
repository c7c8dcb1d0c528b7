/*
 * Shows the open-source licenses of the libraries the app uses as a scrollable list, with an up
 * arrow in the toolbar, and reports a screen view to the Matomo tracker when created. addLicenses
 * builds the entries and binds them to the list through LicenseAdapter.
 */
package at.quatevo.android.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import at.quatevo.android.R;
import at.quatevo.android.utils.Utils;
import at.quatevo.android.utils.mcpVars;

import java.util.ArrayList;
import java.util.List;

import net.yslibrary.licenseadapter.LicenseAdapter;
import net.yslibrary.licenseadapter.Library;
import net.yslibrary.licenseadapter.Licenses;

import org.matomo.sdk.Tracker;
import org.matomo.sdk.extra.TrackHelper;

public class LicensesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actvity_licenses);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar was called with the
        // toolbar just before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        addLicenses();

        // The application object must be the mcpVars subclass for this cast; it supplies the
        // shared tracker.
        Tracker t = ((mcpVars) getApplication()).getTracker();

        // Screen view
        TrackHelper.track().screen("/" + Utils.getActivityName(this)).title(getString(R.string.licences)).with(t);
    }

    private void addLicenses() {
        List<Library> licenses = new ArrayList<>();
        // noContent lists a name, owner and link without license text; the entries after it name a
        // GitHub owner/repository and its license type.
        licenses.add(Licenses.noContent("Android SDK", "Google Inc.", "https://developer.android.com/sdk/terms.html"));
        licenses.add(Licenses.fromGitHub("yshrsmz/LicenseAdapter", Licenses.LICENSE_APACHE_V2));
        licenses.add(Licenses.fromGitHub("danikula/AndroidVideoCache", Licenses.LICENSE_APACHE_V2));
        licenses.add(Licenses.fromGitHub("RoverPlatform/rover-android", Licenses.LICENSE_APACHE_V2));
        licenses.add(Licenses.fromGitHub("wasabeef/recyclerview-animators", Licenses.LICENSE_APACHE_V2));
        licenses.add(Licenses.fromGitHub("Mauker1/MaterialSearchView", Licenses.LICENSE_APACHE_V2));
        licenses.add(Licenses.fromGitHub("jd-alexander/LikeButton", Licenses.LICENSE_APACHE_V2));
        licenses.add(Licenses.fromGitHub("cketti/ckChangeLog", Licenses.LICENSE_APACHE_V2));
        // MIT variant of the same GitHub lookup.
        licenses.add(Licenses.fromGitHubMIT("TangoAgency/material-intro-screen"));

        // Entries are shown in the order they were added above.
        LicenseAdapter adapter = new LicenseAdapter(licenses);
        RecyclerView listView = (RecyclerView) findViewById(R.id.list);
        // Vertical list with a divider drawn between rows.
        listView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        listView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        listView.setAdapter(adapter);
    }
}
