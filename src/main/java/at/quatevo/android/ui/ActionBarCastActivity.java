/*
 * Base activity for the phone screens: it sets up the toolbar, the navigation drawer, the cast
 * button, the search view and the options menu that its subclasses share. A subclass must call
 * initializeToolbar at the end of onCreate. onStart throws otherwise, and setTitle, setUserDetails
 * and the drawer code depend on the toolbar, toggle, switch and notification item that call
 * creates. A drawer pick is stored in mItemToOpenWhenDrawerCloses and acted on only in
 * onDrawerClosed, so navigation starts after the drawer has finished closing. The
 * hamburger/up-arrow icon follows currentState and the fragment back stack through
 * updateDrawerToggle, which replays drawer slide offsets to animate between the two shapes.
 * Several handlers cast this activity to MusicPlayerActivity or FullScreenPlayerActivity, so they
 * assume that subclass is running; screens are also reported to the Matomo tracker from onCreate
 * and setTitle.
 */
package at.quatevo.android.ui;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.support.v4.media.MediaBrowserCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import at.quatevo.android.MusicService;
import at.quatevo.android.R;
import at.quatevo.android.ui.tv.LoginActivity;
import at.quatevo.android.ui.tv.TvBrowseActivity;
import at.quatevo.android.utils.BlurTransform;
import at.quatevo.android.utils.Luser;
import at.quatevo.android.utils.Sc;
import at.quatevo.android.utils.ScConst;
import at.quatevo.android.utils.TvHelper;
import at.quatevo.android.utils.Utils;
import at.quatevo.android.utils.mcpVars;

import br.com.mauker.materialsearchview.MaterialSearchView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.IntroductoryOverlay;
import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.Picasso;

import de.cketti.library.changelog.ChangeLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.matomo.sdk.Tracker;
import org.matomo.sdk.extra.TrackHelper;

/**
 * Subclasses supply the duration and genre dialogs opened from the options menu. The layout must
 * contain a Toolbar with id toolbar, and a MusicPlayerActivity layout with a drawer must also
 * contain a NavigationView with id nav_view.
 */
public abstract class ActionBarCastActivity extends AppCompatActivity {

    /**
     * Wait, in milliseconds, before checking the cast icon after a cast state change, so the
     * overlay is only anchored once the icon can be shown.
     */
    private static final int DELAY_MILLIS = 1000;
    /**
     * Slide offsets fed to the drawer toggle: 0 draws the hamburger and 1 draws the fully turned
     * arrow. The two animators interpolate between these values.
     */
    private final float MENU_POSITION = 0.0f;
    private final float ARROW_POSITION = 1.0f;
    public DrawerLayout mDrawerLayout;
    public boolean dialogOpen = false;
    public Dialog progressDialog;
    List<MediaBrowserCompat.MediaItem> mNavItems;
    MenuItem editMenuItem, filterMenuItem;
    /**
     * Menu id picked in the drawer, run in onDrawerClosed. It is -1 before the drawer first opens
     * and is reset to 0 on each open; no resource id is 0, so closing the drawer without a pick
     * runs nothing.
     */
    private int mItemToOpenWhenDrawerCloses = -1;
    private ActionBarDrawerToggle mDrawerToggle;
    private Toolbar mToolbar;
    /**
     * Set only at the end of initializeToolbar; onStart refuses to continue while it is false.
     */
    private boolean mToolbarInitialized;
    private CastContext mCastContext;
    /**
     * Cast menu item returned by CastButtonFactory in onCreateOptionsMenu; it stays null if the
     * cast setup throws before the menu is first built.
     */
    private MenuItem mMediaRouteMenuItem;
    /**
     * The drawer's notifications item and the switch inside it are both assigned in
     * initializeToolbar, only for MusicPlayerActivity; setUserDetails and handleMenuClick rely on
     * them being set.
     */
    private MenuItem menuItemNotif;
    private SwitchCompat switcher;
    /**
     * When the new state is anything but NO_DEVICES_AVAILABLE, schedules a single check that shows
     * the cast introduction overlay if the cast icon is visible at that moment.
     */
    private CastStateListener mCastStateListener = new CastStateListener() {
        @Override
        public void onCastStateChanged(int newState) {
            if (newState != CastState.NO_DEVICES_AVAILABLE) {
                // Show the instructions for how to use the MediaRouteButton.
                // Delay execution so that the UI has a chance to initialize.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The overlay is anchored to this menu item, so it is only offered while
                        // the item is visible in the toolbar.
                        if (mMediaRouteMenuItem.isVisible()) {
                            Utils.l("Cast Icon is visible");
                            showFtu();
                        }
                    }
                }, DELAY_MILLIS);
            }
        }
    };
    private MaterialSearchView searchView;
    /**
     * Header clicks: a logged-in user opens their own details screen with their permalink and
     * avatar URL. Otherwise the login screen starts with request code 11000, which
     * onActivityResult does not handle itself and passes to the superclass.
     */
    private View.OnClickListener onUserClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (Luser.isLoggedIn()) {
                Intent i;
                i = new Intent(ActionBarCastActivity.this, DetailsActivity.class);
                i.putExtra("permalink", Luser.user.optString("permalink"));
                i.putExtra("artwork_url", Luser.user.optString("avatar_url"));
                startActivity(i);
            } else {
                Intent i = new Intent(ActionBarCastActivity.this, LoginActivity.class);
                startActivityForResult(i, 11000);
            }
        }
    };
    /**
     * Length of the hamburger/arrow animations, in milliseconds.
     */
    private int animationLength = 300;

    /**
     * Shown when a user without the premium flag picks stats. OK opens the subscription page
     * through an authenticated URL in the app's URL activity; Cancel only closes the dialog.
     */
    private void showPremiumDialog() {
        new AlertDialog.Builder(this, R.style.scAppThemeDialog)
                .setTitle(R.string.no_premium_title)
                .setMessage(R.string.no_premium_text_generic)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String url = Sc.getAuthUrl(ScConst.subscribe_url);
                        Utils.openUrlActivity(ActionBarCastActivity.this, url);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Always returns true, so a caller that tests the result stops right after the toast.
     */
    private boolean showComingSoon() {
        Toast.makeText(this, R.string.coming_soon, Toast.LENGTH_SHORT).show();
        return true;
    }

    ///////////////////////////
    //       LIFECYCLE       //
    ///////////////////////////

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        Utils.l("Activity onCreate");

        // On a device in TV UI mode, the phone UI is replaced by the TV browse screen. Because
        // finish runs inside onCreate, the activity skips onStart, so the toolbar check there is
        // never reached.
        if (TvHelper.isTvUiMode(this)) {
            startActivity(new Intent(this, TvBrowseActivity.class));
            finish();
            return;
        }

        // Cast may be unavailable on the device. A failure leaves mCastContext null, and onResume
        // and onPause wrap their cast calls in the same catch.
        try {
            mCastContext = CastContext.getSharedInstance(this);
        } catch (Exception ex) {

        }

        // Obtain the shared Tracker instance.
        mcpVars application = (mcpVars) getApplication();
        Tracker mTracker = application.getTracker();

        // Reports the screen as a slash plus the activity name. The title is the app name while
        // the activity title is empty.
        TrackHelper.track().screen("/" + Utils.getActivityName(this))
                .title(getTitle().length() == 0 ? getString(R.string.app_name) : getTitle().toString())
                .with(mTracker);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Enforces the call order: initializeToolbar must have completed during onCreate, before
        // the activity becomes visible.
        if (!mToolbarInitialized) {
            throw new IllegalStateException("You must run super.initializeToolbar at " +
                    "the end of your onCreate method");
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Null when there is no drawer, or when the activity is not a MusicPlayerActivity.
        // syncState after restore matches the toggle icon to the restored drawer state.
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Registered here and removed in onPause, so cast state changes only trigger the
            // overlay while the activity is in the foreground.
            mCastContext.addCastStateListener(mCastStateListener);
        } catch (Exception ex) {

        }
        // Back-stack changes switch the toolbar between hamburger and arrow. The listener is
        // paired with its removal in onPause, so it only acts while resumed.
        getFragmentManager().addOnBackStackChangedListener(mBackStackChangedListener);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            mCastContext.removeCastStateListener(mCastStateListener);
        } catch (Exception ex) {

        }
        getFragmentManager().removeOnBackStackChangedListener(mBackStackChangedListener);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // Request 42 carries speech recognition results. The first entry becomes the search query:
        // it is shown in the search view and opened as a track search. A successful result is
        // consumed here without calling the superclass, while a cancelled speech request and all
        // other codes, including login's 11000, fall through to super.
        switch (requestCode) {
            //SPEECH
            case 42:
                if (resultCode == RESULT_OK) {
                    final ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                    if (results != null && results.size() > 0) {
                        final String searchWrd = results.get(0);
                        if (!TextUtils.isEmpty(searchWrd)) {
                            // searchView is only set by doNewSearchView, so this path expects a
                            // MusicPlayerActivity whose options menu has already been created.
                            searchView.setQuery(searchWrd, false);
                            ((MusicPlayerActivity) ActionBarCastActivity.this).navigateToBrowser("tracks/" + searchWrd, "search: " + searchWrd);
                        }
                    }
                    return;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Which icon the drawer toggle shows or is animating to. Drawer callbacks reach the toggle
     * only in MENU, so sliding a drawer cannot overwrite the back arrow.
     */
    private enum State {
        UP_ARROW, MENU
    }

    private State currentState = State.MENU;

    /**
     * Forwards drawer events to the toggle and runs the deferred drawer pick once the drawer has
     * fully closed.
     */
    private final DrawerLayout.DrawerListener mDrawerListener = new DrawerLayout.DrawerListener() {
        @Override
        public void onDrawerClosed(final View view) {
            if (mDrawerToggle != null && currentState == State.MENU)
                mDrawerToggle.onDrawerClosed(view);

            // Example: picking Privacy stores R.id.navigation_privacy, closeDrawers animates the
            // drawer shut, and only then does this switch open the privacy page dialog. The id is
            // not cleared here; the next onDrawerOpened resets it to 0.
            if (mItemToOpenWhenDrawerCloses >= 0) {
                final Bundle extras = new Bundle();
                switch (mItemToOpenWhenDrawerCloses) {

                    case R.id.language:
                        showLanguagesDialog();
                        break;
                    case R.id.navigation_login:
                        Intent i = new Intent(ActionBarCastActivity.this, LoginActivity.class);
                        startActivityForResult(i, 11000);
                        break;
                    case R.id.navigation_logout:
                        logout();
                        break;
                    case R.id.navigation_store:
                        // The store page is the only dialog page loaded with JavaScript enabled.
                        String url = Sc.getAuthUrl(ScConst.subscribe_url);
                        Utils.l(url);

                        openUrlDialog(url, true);

                        break;
                    case R.id.navigation_settings:
                        // showComingSoon always returns true, so this case shows the toast and
                        // returns without starting the settings screen.
                        if (showComingSoon())
                            return;
                        startActivity(new Intent(ActionBarCastActivity.this, SettingsActivity.class),
                                extras);
                        break;
                    case R.id.navigation_manage_profile:

                        // Luser.user is dereferenced directly, so this item must only be reachable
                        // while a user is stored.
                        url = Sc.getEditProfileIframe(Luser.user.optString("permalink"));

                        Utils.openUrlActivity(ActionBarCastActivity.this, url);
                        break;
                    case R.id.navigation_upload:

                        url = Sc.getAuthUrl("https://quatevo.at/upload/?iframe=1");

                        Utils.openUrlActivity(ActionBarCastActivity.this, url);
                        break;
                    case R.id.navigation_stats:

                        // Stats are gated on the premium flag of the stored user; users without it
                        // get the premium dialog instead of their stats page.
                        if (!Luser.user.optBoolean(ScConst.premium)) {
                            showPremiumDialog();
                        } else {
                            url = Sc.getAuthUrl("https://quatevo.at/" + Luser.user.optString("permalink") + "/stats/?iframe=1");

                            Utils.openUrlActivity(ActionBarCastActivity.this, url);
                        }

                        break;
                    case R.id.navigation_privacy:
                        openUrlDialog("https://quatevo.at/datenschutz/");
                        break;

                    case R.id.navigation_licences:
                        startActivity(new Intent(ActionBarCastActivity.this, LicensesActivity.class),
                                extras);
                        break;

                    case R.id.navigation_terms:
                        openUrlDialog("https://quatevo.at/nutzungsbedingungen/");
                        break;
                    // Drawer items are wired up by populateDrawerItems, which initializeToolbar
                    // calls only for a MusicPlayerActivity, and the cast relies on that.
                    case R.id.navigation_equalizer:
                        ((MusicPlayerActivity) ActionBarCastActivity.this).showEq();
                        break;
                    case R.id.navigation_whatsnew:
                        ChangeLog cl = new ChangeLog(ActionBarCastActivity.this);
                        cl.getFullLogDialog().show();
                        break;
                }
            }
        }

        // Offers two fixed languages. The preselected row is always index 0, whatever the current
        // language is. A pick saves and applies the language through setLocale, then the activity
        // is recreated.
        private void showLanguagesDialog() {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActionBarCastActivity.this, R.style.scAppThemeDialog);
            // Setting Dialog Title
            alertDialog.setTitle("Select language");
            final ArrayList<String> displayValues = new ArrayList<String>();
            displayValues.add("English");
            displayValues.add("Deutsch");

            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(alertDialog.getContext(),
                    android.R.layout.simple_list_item_1, displayValues);

            alertDialog
                    .setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            // Any row other than English maps to the code de.
                            if (displayValues.get(item).equals("English"))
                                setLocale("en", true);
                            else
                                setLocale("de", true);
                            dialog.dismiss();
                            recreate();
                        }
                    });
            alertDialog.show();
        }

        @Override
        public void onDrawerStateChanged(int newState) {
            if (mDrawerToggle != null) {
                mDrawerToggle.onDrawerStateChanged(newState);
            }
        }

        @Override
        public void onDrawerSlide(final View view, final float v) {
            if (mDrawerToggle != null && currentState == State.MENU)
                mDrawerToggle.onDrawerSlide(view, v);
        }

        @Override
        public void onDrawerOpened(final View view) {
            // Sets the pending slot to 0, which matches no menu id, so a close without a new pick
            // does nothing.
            mItemToOpenWhenDrawerCloses = 0;
            if (mDrawerToggle != null) {
                mDrawerToggle.onDrawerOpened(view);
            }

            // The player screen refreshes its current playlist each time any drawer opens.
            if (ActionBarCastActivity.this instanceof FullScreenPlayerActivity)
                ((FullScreenPlayerActivity) ActionBarCastActivity.this).initCurrentPlaylist();
        }
    };

    ///////////////////////
    //      SEARCH       //
    ///////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Chooses the player menu or the main menu, then adjusts the items. Download shows only
        // when downloads are enabled app-wide and the track's downloadable field is 1. Edit shows
        // only when a logged-in user's permalink equals the track's permalink, that is, the track
        // is their own.
        super.onCreateOptionsMenu(menu);

        if (this instanceof FullScreenPlayerActivity) {
            FullScreenPlayerActivity player = (FullScreenPlayerActivity) this;
            getMenuInflater().inflate(R.menu.full_screen, menu);
            if (mcpVars.enableDownload && player.currentMmc != null && player.currentMmc.getLong("downloadable") == 1) {
                MenuItem downloadItem = menu.findItem(R.id.action_download);
                downloadItem.setVisible(true);
            }
            if (player.currentMmc != null && Luser.isLoggedIn()
                    && Luser.user.optString("permalink").equals(player.currentMmc.getString("permalink"))) {
                MenuItem editItem = menu.findItem(R.id.action_edit_track);
                editItem.setVisible(true);
            }
        } else {
            getMenuInflater().inflate(R.menu.main, menu);
        }

        // Cast setup failures are swallowed, leaving mMediaRouteMenuItem unchanged (null on the
        // first build).
        try {
            // Setup cast button
            mMediaRouteMenuItem = CastButtonFactory.setUpMediaRouteButton(getApplicationContext(),
                    menu, R.id.media_route_menu_item);
        } catch (Exception ex) {

        }

        editMenuItem = menu.findItem(R.id.action_edit);

        // Only the browsing activity gets the search view and the filter submenu filled from the
        // tracks menu. Its menu must contain action_filter, because getSubMenu is called on the
        // result.
        if (this instanceof MusicPlayerActivity) {
            doNewSearchView(menu);
            filterMenuItem = menu.findItem(R.id.action_filter);
            getMenuInflater().inflate(R.menu.tracks, filterMenuItem.getSubMenu());
        }

        return true;
    }

    /**
     * Wires the search view found in the layout, not the menu. Submitting or tapping a suggestion
     * opens the browser at tracks/ plus the query, titled search: plus the query. Example:
     * entering jazz opens tracks/jazz titled search: jazz.
     */
    private void doNewSearchView(Menu menu) {


        searchView = (MaterialSearchView) findViewById(R.id.search_view);

        searchView.adjustTintAlpha(0.8f);

        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                ((MusicPlayerActivity) ActionBarCastActivity.this).navigateToBrowser("tracks/" + query, "search: " + query);
                // Returning false lets the search view keep its own handling after the browser is
                // opened.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                return false;
            }
        });


        searchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The suggestion text is written into the field before navigating, so the open
                // search view shows what is being browsed; the view is then closed.
                String query = searchView.getSuggestionAtPosition(position);
                searchView.setQuery(query, false);
                ((MusicPlayerActivity) ActionBarCastActivity.this).navigateToBrowser("tracks/" + query, "search: " + query);
                searchView.closeSearch();
            }
        });
    }

    @Override
    public boolean onSearchRequested() {
        Utils.l("Search requested");
        return super.onSearchRequested();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // If not handled by drawerToggle, home needs to be handled by returning to previous
        if (getFragmentManager().getBackStackEntryCount() == 0 &&
                currentState == State.MENU && mDrawerToggle != null &&
                mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        if (item != null && item.getItemId() == R.id.action_search) {
            searchView.openSearch();
            return true;
        }

        //edit track screen
        if (item != null && item.getItemId() == R.id.action_edit_track) {
            if (this instanceof FullScreenPlayerActivity) {
                FullScreenPlayerActivity player = (FullScreenPlayerActivity) this;
                Utils.openUrlActivity(this, player.getEditUrl());
                // Marks the details for reloading when the player returns from the edit page.
                player.shouldReloadTrackDetails = true;
            }
            return true;
        }
        //download screen
        if (item != null && item.getItemId() == R.id.action_download) {
            ((FullScreenPlayerActivity) this).downloadTrack();
            return true;
        }
        //back button
        if (item != null && item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        //share screen
        if (item != null && item.getItemId() == R.id.action_share) {
            ((FullScreenPlayerActivity) this).openShareIntent();
            return true;
        }

        //visualizations screen
        if (item != null && item.getItemId() == R.id.action_visualization) {
            ((FullScreenPlayerActivity) this).switchRenderer();

            return true;
        }
        //equalizer
        if (item != null && item.getItemId() == R.id.action_eq) {
            ((FullScreenPlayerActivity) this).showEq();
            return true;
        }
        //duration screen
        if (item != null && item.getItemId() == R.id.action_duration) {
            showDurationDialog();

            return true;
        }
        //genre
        if (item != null && item.getItemId() == R.id.action_genre) {
            showGenresDialog();
            return true;
        }
        //current playlist
        if (item != null && item.getItemId() == R.id.action_current_playlist) {
            // Opens the end-side drawer and refreshes its playlist. This branch and the edit
            // branch do not return true, so both continue to the superclass.
            mDrawerLayout.openDrawer(GravityCompat.END);

            ((FullScreenPlayerActivity) ActionBarCastActivity.this).initCurrentPlaylist();
        } else if (item != null && item.getItemId() == R.id.action_edit) {
            Intent intent = new Intent(ActionBarCastActivity.this, ManageSetActivity.class);
            // Edit passes the current media id and action bar title to ManageSetActivity, which
            // assumes a MusicPlayerActivity.
            intent.putExtra("id", ((MusicPlayerActivity) ActionBarCastActivity.this).getMediaId());
            intent.putExtra("title", ((MusicPlayerActivity) ActionBarCastActivity.this).getActionBarTitle());
            startActivity(intent);
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Supplied by subclasses and opened from the duration and genre menu items.
     */
    protected abstract void showDurationDialog();

    protected abstract void showGenresDialog();

    @Override
    public void onBackPressed() {


        // Back closes, in order, an open search, then the start-side drawer, then the top
        // fragment. Only when the back stack is empty does it leave the activity.
        if ((searchView != null) && searchView.isOpen()) {
            // Close the search on the back button press.
            searchView.closeSearch();
        } else if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawers();
        } else {
            FragmentManager manager = getFragmentManager();
            if (manager.getBackStackEntryCount() > 0) {
                manager.popBackStack();
            } else {
                super.onBackPressed();
            }
        }
    }

    /////////////////////////
    //   Drawer, toolbar  //
    ////////////////////////

    @Override
    public void setTitle(CharSequence title) {
        // An empty title hides the text and shows the toolbar's ivToolbar view instead; a
        // non-empty title is also reported to the tracker. mToolbar must already be set by
        // initializeToolbar.
        super.setTitle(title);

        // Obtain the shared Tracker instance.
        mcpVars application = (mcpVars) getApplication();
        Tracker mTracker = application.getTracker();

        if (title.length() > 0)
            TrackHelper.track().screen("/" + Utils.getActivityName(this))
                    .title(title.toString())
                    .with(mTracker);

        if (title.length() == 0) {
            mToolbar.findViewById(R.id.ivToolbar).setVisibility(View.VISIBLE);
            mToolbar.setTitle("");
        } else {

            mToolbar.findViewById(R.id.ivToolbar).setVisibility(View.GONE);
            mToolbar.setTitle(title);
        }
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        // Sets only the toolbar text; ivToolbar and the tracker are left as they are.
        mToolbar.setTitle(titleId);
    }

    /**
     * Must be the last step of a subclass onCreate, after its layout is set. There are three
     * cases. A drawer with nav_view in a MusicPlayerActivity gets the toggle, the drawer items,
     * the notifications switch and the user header. A drawer in any other activity gets only the
     * listener, with mDrawerToggle left null. With no drawer, the toolbar is just installed as the
     * action bar.
     */
    protected void initializeToolbar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (mToolbar == null) {
            throw new IllegalStateException("Layout is required to include a Toolbar with " +
                    "id 'toolbar'");
        }

        mToolbar.inflateMenu(R.menu.main);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (mDrawerLayout != null) {

            if (this instanceof MusicPlayerActivity) {
                NavigationView navigationView = (NavigationView) findViewById(
                        R.id.nav_view);
                if (navigationView == null) {
                    throw new IllegalStateException("Layout requires a NavigationView " +
                            "with id 'nav_view'");
                }

                // Create an ActionBarDrawerToggle that will handle opening/closing of the drawer:
                mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar,
                        R.string.open_content_drawer, R.string.close_content_drawer);
                // The listener is added to the layout instead of the toggle, so drawer events pass
                // through mDrawerListener and its MENU checks before they reach the toggle.
                mDrawerLayout.addDrawerListener(mDrawerListener);
                populateDrawerItems(navigationView);
                // A null tint list keeps the drawer icons in their own colours.
                navigationView.setItemIconTintList(null);

                // notifications toggle in the drawer
                MenuItem item = navigationView.getMenu().findItem(R.id.navigation_notifications);
                menuItemNotif = item;

                // The switch is in the notifications item's action view. Its starting value is the
                // stored preference, true when none has been saved.
                switcher = (SwitchCompat) MenuItemCompat.getActionView(item).findViewById(R.id.switcher);
                SharedPreferences prefs = mcpVars.getPrefsSettings(this);
                boolean sw = prefs.getBoolean(ScConst.notifications, true);
                switcher.setChecked(sw);
                switcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Each change saves the preference, copies it into allow_push on the
                        // cached user, and sends it to the server.
                        SharedPreferences.Editor prefEdt = mcpVars.getPrefsSettings(ActionBarCastActivity.this).edit();
                        prefEdt.putBoolean(ScConst.notifications, ActionBarCastActivity.this.switcher.isChecked());
                        prefEdt.apply();

                        try {
                            // Stored as 1 or 0 so that setUserDetails reads the same encoding
                            // back.
                            Luser.user.put(ScConst.allow_push, ActionBarCastActivity.this.switcher.isChecked() ? 1 : 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        ActionBarCastActivity.this.registerOneSignalPushOnQuateVoVolley(ActionBarCastActivity.this.switcher.isChecked());

                        Utils.l("notif:" + switcher.isChecked());
                    }
                });


                // The toolbar must be the action bar before updateDrawerToggle, which calls
                // getSupportActionBar.
                setSupportActionBar(mToolbar);
                updateDrawerToggle();
                setUserDetails(navigationView);


            } else {
                mDrawerLayout.addDrawerListener(mDrawerListener);
                setSupportActionBar(mToolbar);
                updateDrawerToggle();
            }

        } else {
            setSupportActionBar(mToolbar);
        }

        mToolbarInitialized = true;
    }

    /**
     * Posts the push choice as a form body: action save, the destination, allow as 1 or 0, and the
     * user's key and secret, sent to the options script on the API host. The response is only
     * logged; no error listener is given.
     */
    private void registerOneSignalPushOnQuateVoVolley(final boolean allow) {

        String optionsUrl = Sc.getAuthUrl(Sc.apiHost + "/user_ajax_options.php");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("action", ScConst.save);
        params.put(ScConst.destination, ScConst.onesignalpush);
        params.put(ScConst.allow, allow ? "1" : "0");
        params.put("key", Luser.user.optString("key"));
        params.put("secret", Luser.user.optString("secret"));

        final String body = Utils.hashMapToQuery(params);

        StringRequest optionsRequest = new StringRequest(Request.Method.POST, optionsUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.d("onesignal", response);

            }
        }, null) {

            @Override
            public byte[] getBody() throws AuthFailureError {
                // Volley sends whatever getBody returns; here it is the query string built from
                // params, as bytes in the platform default charset.
                return body.getBytes();
            }
        };
        mcpVars.sInstance.addToRequestQueue(optionsRequest);

    }

    /**
     * Requires menuItemNotif and switcher from initializeToolbar. A stored user with an empty
     * username is treated as logged out: the user and token are cleared before the header is
     * filled.
     */
    protected void setUserDetails(NavigationView navigationView) {
        if (navigationView == null)
            navigationView = (NavigationView) findViewById(
                    R.id.nav_view);
        if (Luser.user == null || Luser.user.optString("username").length() == 0) {
            Luser.user = null;
            Luser.token = null;
            menuItemNotif.setVisible(false);
        }

        // The avatar, name and address in the header all share onUserClick.
        navigationView.getHeaderView(0).findViewById(R.id.ivAvatar).setOnClickListener(onUserClick);
        navigationView.getHeaderView(0).findViewById(R.id.tvUsername).setOnClickListener(onUserClick);
        navigationView.getHeaderView(0).findViewById(R.id.tvAddress).setOnClickListener(onUserClick);
        if (Luser.isLoggedIn()) {
            menuItemNotif.setVisible(true);

            // A missing allow_push counts as 1. The checked-change listener is already attached,
            // so if this changes the state it also saves the preference and sends the server
            // request.
            switcher.setChecked(Luser.user.optInt(ScConst.allow_push, 1) == 1);

            ((TextView) navigationView.getHeaderView(0).findViewById(R.id.tvUsername)).setText(Luser.user.optString("username"));
            ((TextView) navigationView.getHeaderView(0).findViewById(R.id.tvAddress)).setText(Luser.user.optString("geo"));
            navigationView.getHeaderView(0).findViewById(R.id.tvAddress).setVisibility(View.VISIBLE);
            Picasso.get().load(Luser.user.optString("avatar_url")).into((ImageView) navigationView.getHeaderView(0).findViewById(R.id.ivAvatar));
            // The background image passes through BlurTransform before it is shown; both images
            // are loaded asynchronously by Picasso.
            Picasso.get().load(Luser.user.optString("background_url")).transform(new BlurTransform(this, 25)).into((ImageView) navigationView.getHeaderView(0).findViewById(R.id.ivBg));
        } else {
            ((TextView) navigationView.getHeaderView(0).findViewById(R.id.tvUsername)).setText(R.string.app_name);
            ((TextView) navigationView.getHeaderView(0).findViewById(R.id.tvAddress)).setText("");
            navigationView.getHeaderView(0).findViewById(R.id.tvAddress).setVisibility(View.GONE);
        }
    }

    /**
     * Every pick except the notifications toggle records its id and closes the drawer, deferring
     * the action to onDrawerClosed. handleMenuClick still runs at once for every pick.
     */
    public void populateDrawerItems(NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        if (menuItem.getItemId() != R.id.navigation_notifications) {
                            mItemToOpenWhenDrawerCloses = menuItem.getItemId();
                            mDrawerLayout.closeDrawers();
                        }

                        handleMenuClick(menuItem);


                        return true;
                    }
                });

        // user items are only visible when logged in; login only when logged out
        navigationView.getMenu().setGroupVisible(R.id.groupUser, Luser.isLoggedIn());
        // Stats is shown explicitly for logged-in users, in addition to the user group.
        if (Luser.isLoggedIn()) {
            navigationView.getMenu().findItem(R.id.navigation_stats).setVisible(true);
        }
        navigationView.getMenu().findItem(R.id.navigation_login).setVisible(!Luser.isLoggedIn());

    }

    /**
     * The immediate part of a drawer pick. Ids with empty branches are handled in onDrawerClosed
     * or need nothing here; listing them keeps them from reaching the final branch. Equalizer
     * returns early, notifications flips its switch, exit asks for confirmation, and any other id
     * in a MusicPlayerActivity is matched by title against mNavItems.
     */
    private void handleMenuClick(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.navigation_equalizer) {
            return;
        } else if (menuItem.getItemId() == R.id.navigation_manage_profile) {

        } else if (menuItem.getItemId() == R.id.navigation_logout) {

        } else if (menuItem.getItemId() == R.id.navigation_login) {

        } else if (menuItem.getItemId() == R.id.navigation_upload) {


        } else if (menuItem.getItemId() == R.id.navigation_stats) {

        } else if (menuItem.getItemId() == R.id.navigation_notifications) {

            // toggle fires the switch's checked-change listener, so a tap on the row does the same
            // as a tap on the switch.
            switcher.toggle();
        } else if (menuItem.getItemId() == R.id.navigation_settings) {

        } else if (menuItem.getItemId() == R.id.language) {

        } else if (menuItem.getItemId() == R.id.navigation_privacy) {

        } else if (menuItem.getItemId() == R.id.navigation_whatsnew) {

        } else if (menuItem.getItemId() == R.id.navigation_exit) {
            exitApp();
        } else if (menuItem.getItemId() == R.id.navigation_terms) {

        } else if (menuItem.getItemId() == R.id.navigation_licences) {

        } else if (menuItem.getItemId() == R.id.navigation_store) {

        } else if (MusicPlayerActivity.class.isAssignableFrom(getClass())) {


            // Every entry whose title equals the tapped item's title is opened, not only the first
            // match.
            for (int i = 0; i < mNavItems.size(); i++) {
                if (mNavItems.get(i).getDescription().getTitle().equals(menuItem.getTitle()))
                    ((MusicPlayerActivity) this).onMediaItemSelected(mNavItems.get(i));
            }
        }

    }


    /**
     * After confirmation, sends the exit command to MusicService as a started-service intent, then
     * finishes this activity.
     */
    private void exitApp() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle("Exit").setMessage(R.string.are_you_sure);
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(ActionBarCastActivity.this, MusicService.class);
                intent.setAction("at.quatevo.android.ACTION_CMD");
                intent.putExtra("CMD_NAME", "CMD_EXIT");
                startService(intent);

                finish();
            }
        });
        dialog.setNegativeButton(android.R.string.cancel, null);
        dialog.show();
    }

    /**
     * After confirmation, clears the token and the stored user, rebuilds the browser root and
     * recreates the activity, so the drawer groups and header are rebuilt as logged out.
     */
    private void logout() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.sign_out).setMessage(R.string.are_you_sure);
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Luser.token = null;
                Luser.setUser(null, null, ActionBarCastActivity.this);
                ((MusicPlayerActivity) ActionBarCastActivity.this).initRoot();
                recreate();
            }
        });
        dialog.setNegativeButton(android.R.string.cancel, null);
        dialog.show();
    }

    private FragmentManager.OnBackStackChangedListener mBackStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            updateDrawerToggle();
        }
    };

    /**
     * Does nothing without a toggle. isRoot example: a MusicPlayerActivity started without an id
     * extra and with an empty back stack shows the hamburger. One pushed fragment, or an id extra,
     * gives the arrow, and any other activity always gets the arrow.
     */
    protected void updateDrawerToggle() {
        if (mDrawerToggle == null) {
            return;
        }
        boolean isRoot = getFragmentManager().getBackStackEntryCount() == 0 && (this instanceof MusicPlayerActivity && !getIntent().hasExtra("id"));

        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The indicator stays enabled in both states; the arrow is the toggle's own icon drawn at
        // slide offset 1, not a separate up icon.
        mDrawerToggle.setDrawerIndicatorEnabled(true);

        if (isRoot) {
            animateToMenu();
        } else {
            animateToBackArrow();
        }
    }

    /**
     * Anchors the cast introduction to the cast menu item only when its action view is a
     * MediaRouteButton. setSingleTime makes the overlay show only once, however often the state
     * listener fires.
     */
    private void showFtu() {

        View view = mToolbar.getMenu().findItem(R.id.media_route_menu_item).getActionView();
        if (view != null && view instanceof MediaRouteButton) {
            IntroductoryOverlay mIntroductoryOverlay = new IntroductoryOverlay.Builder(this, mMediaRouteMenuItem)
                    .setTitleText(R.string.touch_to_cast)
                    .setSingleTime()
                    .build();
            mIntroductoryOverlay.show();
        }
    }

    /**
     * Turns the hamburger icon to an up arrow
     */
    public void animateToBackArrow() {
        // Already showing the arrow or animating to it, so there is nothing to do.
        if (currentState == State.UP_ARROW)
            return;
        // Animates the offset from 0 to 1 over animationLength with deceleration, passing each
        // frame to the toggle as if the drawer were sliding.
        ValueAnimator anim = ValueAnimator.ofFloat(MENU_POSITION, ARROW_POSITION);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float slideOffset = (Float) valueAnimator.getAnimatedValue();
                // drive the drawer toggle icon as if the drawer were sliding
                mDrawerToggle.onDrawerSlide(mDrawerLayout, slideOffset);
            }
        });
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(animationLength);
        anim.start();

        // The state changes as soon as the animation starts, so a second call during the animation
        // stops at the guard.
        currentState = State.UP_ARROW;
    }

    /**
     * Turns the up arrow to a hamburger icon
     */
    public void animateToMenu() {
        if (currentState == State.MENU)
            return;
        // The reverse of animateToBackArrow: the offset runs from 1 back to 0, ending on the
        // hamburger.
        ValueAnimator anim = ValueAnimator.ofFloat(ARROW_POSITION, MENU_POSITION);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float slideOffset = (Float) valueAnimator.getAnimatedValue();
                mDrawerToggle.onDrawerSlide(mDrawerLayout, slideOffset);
            }
        });
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(animationLength);
        anim.start();

        currentState = State.MENU;
    }

    /**
     * The default keeps JavaScript off.
     */
    private void openUrlDialog(String url) {
        openUrlDialog(url, false);
    }

    /**
     * Shows the page in a WebView inserted at child index 1 of the webviewdialog layout, next to
     * that layout's progress bar. Links open inside the same view. While a page loads, the
     * progress bar shows and the web view is INVISIBLE, so it keeps its space; onPageFinished
     * swaps them back.
     */
    private void openUrlDialog(String url, boolean isJavascriptEnable) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        // Reporting itself as a text editor lets the soft keyboard open for form fields in the
        // page while it sits inside a dialog.
        final WebView wv = new WebView(this) {
            @Override
            public boolean onCheckIsTextEditor() {
                return true;
            }
        };

        LayoutInflater mInflater = getLayoutInflater();
        ViewGroup layout = (ViewGroup) mInflater.inflate(
                R.layout.webviewdialog, null);

        final ProgressBar progressBar = (ProgressBar) layout
                .findViewById(R.id.progressBar);

        layout.addView(wv, 1);


        Utils.l(url);
        wv.loadUrl(url);

        if (isJavascriptEnable)
            wv.getSettings().setJavaScriptEnabled(true);

        wv.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The visibility checks make each swap happen once per load, even when a page
                // fires several callbacks.
                if (progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.setVisibility(View.GONE);
                    wv.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                    wv.setVisibility(View.INVISIBLE);
                }
                super.onPageStarted(view, url, favicon);
            }

        });

        wv.requestFocus(View.FOCUS_DOWN);


        alert.setView(layout);
        alert.setNegativeButton("Close",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        alert.show();

    }


    //////////////////////////////////////
    //             Languages           //
    /////////////////////////////////////
    public void setLocale(String lang, boolean recreateActivity) {
        // An empty code is ignored. Otherwise the code, for example de, is saved under Language
        // and applied to the base, activity and application resources so strings load in that
        // language; the activity is recreated only when asked.
        if(lang.length()==0)
            return;

        SharedPreferences.Editor prefEdt = mcpVars.getPrefsSettings(this).edit();
        prefEdt.putString("Language", lang);
        prefEdt.apply();

        Resources res = getBaseContext().getResources();
        // Change locale settings in the app.
        DisplayMetrics dm = res.getDisplayMetrics();
        android.content.res.Configuration conf = res.getConfiguration();
        conf.locale = new Locale(lang);
        res.updateConfiguration(conf, dm);
        getResources().updateConfiguration(conf, dm);
        getApplicationContext().getResources().updateConfiguration(conf, dm);
        if (recreateActivity)
            recreate();
    }


    /**
     * Plays the animated vector res in iv. With a view, slides and fades it in through Utils.show
     * and makes it visible. Without one, it dismisses dialog after 1500 ms, so dialog must not be
     * null when view is null.
     */
    public void swapAnimation(int res, ImageView iv, View view, final Dialog dialog) {

        AnimatedVectorDrawableCompat avd = AnimatedVectorDrawableCompat.create(iv.getContext(), res);
        iv.setImageDrawable(avd);
        avd.start();

        if (view != null) {
            Animation textAnimation;
            textAnimation = AnimationUtils.loadAnimation(this, R.anim.item_slide_fade_down);
            Utils.show(textAnimation, 700, 300, view);
            view.setVisibility(View.VISIBLE);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                }
            }, 1500);
        }

    }

    /**
     * Expects ivLoading's drawable to implement Animatable, since it is cast without a check; the
     * close button is hidden while it runs.
     */
    public void startAnimation(Dialog dialog) {
        Drawable drawable = ((ImageView) dialog.findViewById(R.id.ivLoading)).getDrawable();
        final Animatable avd = (Animatable) drawable;
        avd.start();
        dialog.findViewById(R.id.btnClose).setVisibility(View.INVISIBLE);
    }

    /**
     * Builds the track_id_dialog, keeps it in progressDialog, shows it and starts its loading
     * animation through startAnimation.
     */
    public void showProgress() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.track_id_dialog, null);
        dialogBuilder.setView(dialogView);
        // Dismisses whatever dialog the field progressDialog holds when the button is tapped, which
        // is the one created below unless showProgress has run again.
        dialogView.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                progressDialog.dismiss();
            }
        });


        // A new call replaces any earlier dialog in the field without dismissing that dialog.
        progressDialog = dialogBuilder.create();
        progressDialog.show();
        startAnimation(progressDialog);

    }


}
