/*
 * Static helpers used across the app: debug logging under one tag, text and number formatting,
 * colour picks from a Palette or a fixed resource list, showing and hiding views with animations,
 * and a permission check. getEQPreset copies saved equalizer settings from SharedPreferences into
 * the global mcpVars fields. The network part builds on HttpURLConnection: getUrl follows
 * redirects by hand and is the base for getUrl2 and getJsonArray, and getJsonArray adds a file
 * cache through HttpCache that the shared mcpVars.forceReload flag can bypass. setUserBackground
 * instead goes through the Volley queue on mcpVars.sInstance and updates a
 * PicassoBackgroundManager when the answer arrives.
 */
package at.quatevo.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;

import androidx.core.content.ContextCompat;
import androidx.palette.graphics.Palette;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

import at.quatevo.android.R;

public class Utils {
    private static final String TAG = "quatevo";
    /**
     * Caps how many redirects getUrl follows. Hops are taken while the loop index is 0 to 4, so a
     * sixth 3xx answer is not followed and its own response is read as the result.
     */
    private static final int MAX_REDIRECTS = 5;

    /**
     * Colour resource ids that getHoloColor picks from; adding or reordering entries changes which
     * colour a given text gets.
     */
    public static final int[] holoColorsRes = {
            R.color.holo_blue, R.color.holo_purple, R.color.holo_green, R.color.holo_orange, R.color.holo_red,
            R.color.holo_blue_dark, R.color.holo_green_dark, R.color.holo_orange_dark, R.color.holo_red_dark };

    /**
     * Joins all arguments with no separator, so l("pos=", 3) logs "pos=3"; a null argument appears
     * as "null".
     */
    public static void l(Object... objects) {
        StringBuilder sb = new StringBuilder();
        for (Object o : objects) {
            sb.append(o);
        }
        Log.d(TAG, sb.toString());
    }

    /**
     * Logs at error level, with the throwable's stack trace after the message.
     */
    public static void l(Throwable t, String message) {
        Log.e(TAG, message, t);
    }

    public static int convertDpToPixel(Context context, float dp) {
        // Scales by the screen density and rounds: at density 1.5, 10 dp gives 15 px, and 3 dp
        // gives 4.5, which rounds to 5.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static String capitalize(String s) {
        // Null and empty strings come back as given; only the first character changes, upper-cased
        // with the default locale.
        if (s == null || s.length() == 0) {
            return s;
        }
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    /**
     * 65000 ms gives "1:05", 3725000 ms gives "1:02:05".
     */
    public static String formatDuration(long ms) {
        // Integer division drops the part below a second, so 65999 ms still gives "1:05"; minutes
        // are zero-padded only when there is an hour part.
        long seconds = ms / 1000;
        long h = seconds / 3600;
        long m = (seconds % 3600) / 60;
        long s = seconds % 60;
        if (h > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%d:%02d", m, s);
    }

    /**
     * 999 stays "999", 1234 gives "1.2K", 3400000 gives "3.4M".
     */
    public static String formatNumber(long n) {
        // Anything below 1000, negative numbers included, is printed as is; larger values get one
        // rounded decimal in the matching unit.
        if (n < 1000) {
            return String.valueOf(n);
        } else if (n < 1000000) {
            return String.format(Locale.US, "%.1fK", n / 1000.0);
        } else if (n < 1000000000) {
            return String.format(Locale.US, "%.1fM", n / 1000000.0);
        }
        return String.format(Locale.US, "%.1fB", n / 1000000000.0);
    }

    /**
     * A colour resource id from holoColorsRes; the same text always gets the same colour.
     */
    public static int getHoloColor(CharSequence text) {
        // hashCode can be negative, and so can its remainder (-10 % 9 is -1); Math.abs turns that
        // into the valid index 1. The remainder is always smaller than the array length, so abs
        // cannot overflow.
        return holoColorsRes[Math.abs(text.toString().hashCode() % holoColorsRes.length)];
    }

    public static Palette.Swatch getDarkColorSwatch(Palette palette) {
        // Prefers the dark vibrant swatch and falls back to dark muted; the result is null when
        // the palette has neither.
        Palette.Swatch swatch = palette.getDarkVibrantSwatch();
        if (swatch == null) {
            swatch = palette.getDarkMutedSwatch();
        }
        return swatch;
    }

    public static int getDarkColor(Context context, Palette palette) {
        Palette.Swatch swatch = getDarkColorSwatch(palette);
        // Without any dark swatch the branding colour resource is used, so a colour is always
        // returned.
        return swatch != null ? swatch.getRgb() : context.getResources().getColor(R.color.tv_branding_dark);
    }

    public static String getActivityName(Activity activity) {
        return activity.getClass().getSimpleName();
    }

    public static void openUrlActivity(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void show(View view, Animation animation) {
        // Made visible before animating, because a GONE or INVISIBLE view would not draw the
        // animation.
        view.setVisibility(View.VISIBLE);
        view.startAnimation(animation);
    }

    /**
     * A view that is GONE still draws while its animation runs, so the fade-out shows.
     */
    public static void hide(View view, Animation animation) {
        view.startAnimation(animation);
        view.setVisibility(View.GONE);
    }

    /**
     * Sets duration and start offset on the passed Animation itself, so an instance shared by
     * several callers keeps them; visibility is left as it is.
     */
    public static void show(Animation animation, int duration, int delay, View view) {
        animation.setDuration(duration);
        animation.setStartOffset(delay);
        view.startAnimation(animation);
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Loads the settings EqSetupFragment.SaveEQ stores into mcpVars and returns the preset
     * position ("EQPreset").
     */
    public static int getEQPreset(SharedPreferences prefs) {
        // Each read falls back to the current mcpVars value, so a missing key leaves that setting
        // unchanged.
        mcpVars.EQEnabled = prefs.getBoolean("EQEnabled", mcpVars.EQEnabled);
        mcpVars.EQcsv = prefs.getString("EQBands", mcpVars.EQcsv);
        mcpVars.BassBoostEnabled = prefs.getBoolean("BassBoostEnabled", mcpVars.BassBoostEnabled);
        mcpVars.BassBoostValue = (short) prefs.getInt("BassBoostValue", mcpVars.BassBoostValue);
        mcpVars.DSPEnabled = prefs.getBoolean("DSPEnabled", mcpVars.DSPEnabled);
        // The preset position is only returned, not stored in mcpVars.EQpresetPos.
        return prefs.getInt("EQPreset", mcpVars.EQpresetPos);
    }

    public static void remove(JSONArray array, int index) {
        array.remove(index);
    }

    public static void setUserBackground(PicassoBackgroundManager manager, Activity activity, Object item) {
        // With no user id given, the id is looked up from the item's metadata.
        setUserBackground(manager, activity, item, null);
    }

    /**
     * Shows the user's visual as the background. The user id is given, or taken from the
     * loaded metadata of a media item.
     */
    public static void setUserBackground(final PicassoBackgroundManager manager, Activity activity, Object item, String userId) {
        // Without an activity or a manager no request is made.
        if (activity == null || manager == null) {
            return;
        }
        if (userId == null && item instanceof MediaBrowserCompat.MediaItem) {
            // The metadata must already be loaded into mcpVars; an unknown media id or a missing
            // "userid" extra leaves userId null, and the method returns below.
            MediaMetadataCompat mmc = mcpVars.getMMCByMediaId(((MediaBrowserCompat.MediaItem) item).getMediaId());
            if (mmc != null && mmc.getBundle().get("userid") != null) {
                // String.valueOf accepts the extra whatever type it was stored as; a number 3
                // becomes "3".
                userId = String.valueOf(mmc.getBundle().get("userid"));
            }
        }
        if (userId == null || userId.length() == 0) {
            return;
        }
        // The error listener is null, so a failed request leaves the background unchanged; only
        // the first entry of "visuals" is used.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, Sc.getVisualsUrl(userId), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONArray visuals = response.optJSONArray("visuals");
                if (visuals != null && visuals.length() > 0) {
                    manager.updateBackgroundWithDelay(visuals.optJSONObject(0).optString("visual_url"), true);
                }
            }
        }, null);
        // Volley sends the request in the background and runs onResponse on the main thread.
        mcpVars.sInstance.addToRequestQueue(request);
    }

    ///////////////////////////////////////////////////////////////////////
    //////// Network
    //////////////////

    /**
     * GETs the url and returns the body, following redirects (also from http to https).
     */
    public static String getUrl(String url) throws IOException {
        HttpURLConnection con = null;
        try {
            // Redirects are followed by hand because HttpURLConnection does not follow one that
            // switches protocol, such as http to https. Each hop opens a new connection to the
            // resolved url.
            for (int i = 0; ; i++) {
                con = (HttpURLConnection) new URL(url).openConnection();
                con.setInstanceFollowRedirects(false);
                int code = con.getResponseCode();
                String location = con.getHeaderField("Location");
                if (code >= 300 && code < 400 && location != null && i < MAX_REDIRECTS) {
                    url = new URL(new URL(url), location).toString();
                    con.disconnect();
                    continue;
                }
                // For a status of 400 or more getInputStream throws an IOException, which reaches
                // the caller.
                return readBody(con.getInputStream());
            }
        } finally {
            // Closes the last connection whether the body was read or an exception was thrown.
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * Like getUrl, but a failure gives "".
     */
    public static String getUrl2(String url) {
        try {
            // Any failure is printed and turned into "", so callers cannot tell an empty body from
            // an error.
            return getUrl(url);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Reads the url through HttpCache. mcpVars.forceReload skips the cache for one fetch and is
     * reset after it.
     */
    public static JSONArray getJsonArray(Context context, String url) throws Exception {
        // While forceReload is set, the cache is not read at all and the url is fetched.
        String body = mcpVars.forceReload ? null : HttpCache.readFromCache(context, url);
        if (body == null) {
            body = getUrl(url);
            // Cleared only once getUrl has returned; if the fetch throws, the flag stays set and
            // the next call fetches again.
            mcpVars.forceReload = false;
            JSONArray array = new JSONArray(body);
            // Written to the cache only after the body parsed as a JSON array, so a body that
            // fails to parse is never cached and its exception reaches the caller.
            HttpCache.writeToCache(context, url, body);
            return array;
        }
        return new JSONArray(body);
    }

    /**
     * Form-encoded POST; returns the response body, or "" on failure.
     */
    public static String httpPost(Context context, String url, Map<String, String> params) {
        HttpURLConnection con = null;
        try {
            byte[] data = hashMapToQuery(params).getBytes("UTF-8");
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream os = con.getOutputStream();
            os.write(data);
            os.close();
            // Reading the input stream waits for the response; an error status throws, and the
            // catch turns that into "".
            return readBody(con.getInputStream());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    public static String hashMapToQuery(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                // A separator goes before every pair but the first, so {q="a b", page="2"} gives
                // "q=a+b&page=2" in the map's own iteration order.
                if (sb.length() > 0) {
                    sb.append("&");
                }
                // URLEncoder encodes a space as "+"; a null value is sent as empty ("key=").
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append("=")
                        .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Returns the Location a redirect points to, without following it. A url that does not
     * redirect is returned unchanged.
     */
    public static String getRedirect(String url) throws IOException {
        // Only one hop is looked at and the target is not opened, so a chain of redirects yields
        // just its first step.
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setInstanceFollowRedirects(false);
            int code = con.getResponseCode();
            String location = con.getHeaderField("Location");
            if (code >= 300 && code < 400 && location != null) {
                // A relative Location is resolved against the url, as in getUrl.
                return new URL(new URL(url), location).toString();
            }
            return url;
        } finally {
            con.disconnect();
        }
    }

    /**
     * Reads to the end of the stream in 8 KB chunks and keeps the whole body in memory, then
     * closes the stream and decodes the bytes as UTF-8.
     */
    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
