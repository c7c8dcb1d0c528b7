package at.quatevo.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.leanback.widget.TitleView;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;

import at.quatevo.android.utils.ScConst;
import at.quatevo.android.utils.mcpVars;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start command (see README.md), not a test: its name is outside surefire's default
 * includes, so it runs only when named:
 * <pre>mvn -q test -Dtest=StartApp -Dmode=phone|tv -Dfirst=true|false</pre>
 * It starts the stand-in API, runs the app from SplashScreen (the application is mcpVars, as the
 * manifest says) as a first start (the intro) or a later one (the main screen), follows the
 * screens it opens, lets them settle, prints the title and list rows of the screen it ends on and
 * writes a PNG of it (-Dpng=FILE, default target/screen-MODE-first|later.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    /** Kept here: the binder holds the service only weakly. */
    private MusicService service;

    @Test
    public void start() throws Exception {
        boolean tv = "tv".equals(System.getProperty("mode", "phone"));
        boolean first = Boolean.parseBoolean(System.getProperty("first", "false"));
        Application app = RuntimeEnvironment.getApplication();
        if (tv) {
            RuntimeEnvironment.setQualifiers("w960dp-h540dp-land-television-mdpi");
            shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        }

        System.out.println("Stand-in API: " + StandIn.api().baseUrl());
        Robolectric.setupContentProvider(PicassoProvider.class); // what the merged manifest's provider does
        // The screens' MediaBrowserCompat binds to the music service, as on a device.
        service = Device.musicService(app);
        mcpVars.getPrefsSettings(app).edit().putBoolean(ScConst.introPassed, !first).apply();

        // Each screen is run as the one before it started it; the one shown is the last started.
        Activity screen = Robolectric.buildActivity(SplashScreen.class).setup().get();
        for (Intent next = startedLast(); next != null; next = startedLast()) {
            settle(screen);
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        settle(screen);
        print(screen);

        File png = new File(System.getProperty("png", "target/screen-" + (tv ? "tv" : "phone") + "-" + (first ? "first" : "later") + ".png"));
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG: " + png.getAbsolutePath());
    }

    /** The most recently started screen; the ones started before it with it (a back stack) stay below. */
    private static Intent startedLast() {
        Application app = RuntimeEnvironment.getApplication();
        Intent last = shadowOf(app).getNextStartedActivity();
        while (shadowOf(app).getNextStartedActivity() != null) {
            // drops the screens beneath it
        }
        return last;
    }

    /** Runs the main looper (and lets the network threads answer) until the screen stops changing. */
    private static void settle(Activity screen) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        String before = "";
        for (int still = 0; still < 150 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
            String now = rows(screen).toString();
            still = now.equals(before) ? still + 1 : 0;
            before = now;
        }
    }

    private static void print(Activity screen) {
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        System.out.println("Title: \"" + title(screen.getWindow().getDecorView(), screen) + "\"");
        System.out.println("Rows:");
        for (String row : rows(screen)) {
            System.out.println("  " + row);
        }
    }

    private static CharSequence title(View root, Activity screen) {
        Toolbar toolbar = find(root, Toolbar.class);
        if (toolbar != null) return toolbar.getTitle();
        TitleView tvTitle = find(root, TitleView.class);
        if (tvTitle != null) return tvTitle.getTitle();
        return screen.getTitle();
    }

    /** Each shown child of the outermost lists, as its texts; a screen without a list gives its texts. */
    private static List<String> rows(Activity screen) {
        List<String> rows = new ArrayList<>();
        List<RecyclerView> lists = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), RecyclerView.class, lists);
        for (RecyclerView list : lists) {
            for (int i = 0; i < list.getChildCount(); i++) {
                List<String> texts = new ArrayList<>();
                texts(list.getChildAt(i), texts);
                if (!texts.isEmpty()) rows.add(String.join(" · ", texts));
            }
        }
        if (lists.isEmpty()) {
            texts(screen.getWindow().getDecorView(), rows);
        }
        return rows;
    }

    private static void texts(View v, List<String> out) {
        if (!shown(v)) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Visible and on the screen (not, say, the next page of a pager). */
    private static boolean shown(View v) {
        return v.getVisibility() == View.VISIBLE && v.getGlobalVisibleRect(new Rect());
    }

    private static <T extends View> T find(View v, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(v, type, found);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The shown views of a type, not looking inside the ones found. */
    private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        if (!shown(v)) return;
        if (type.isInstance(v)) {
            out.add(type.cast(v));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
        }
    }
}
