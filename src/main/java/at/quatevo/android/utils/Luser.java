/*
 * Holds the logged-in user's token and JSON record in static fields shared across the app.
 * initUser restores them from the "user" entry in the settings preferences, and setUser changes
 * fields and stored entry together.
 */
package at.quatevo.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.media.MediaMetadataCompat;

import org.json.JSONException;
import org.json.JSONObject;

public class Luser {
    public static String token;
    public static JSONObject user;

    public static void initUser(Context ctx){
        SharedPreferences prefs = mcpVars.getPrefsSettings(ctx);
        try {
            String userJson = prefs.getString("user", "");
            // The empty default means nothing is stored, and the fields keep their current values.
            if( userJson.length() > 0 ) {
                user = new JSONObject(userJson);
                // user is already assigned before this line, so a JSON without "token" leaves user
                // set, token unchanged and the exception printed.
                token = user.getString("token");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The token, the user and the prefs change here together.
     */
    public static void setUser(String newToken, JSONObject newUser, Context ctx){
        try {
            token = newToken;
            user = newUser;
            SharedPreferences.Editor prefs = mcpVars.getPrefsSettings(ctx).edit();
            if( user != null ) {
                // Storing the token inside the user JSON lets initUser recover both from the
                // single entry; the caller's object is changed.
                user.put("token", newToken);
                prefs.putString("user", user.toString());
            }
            else{
                prefs.remove("user");
            }
            // apply saves in the background, while the static fields change at once.
            prefs.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static boolean isLoggedIn(){
        // Both fields must be set, so a restored user without a token counts as logged out.
        return token != null && user != null;
    }

    public static boolean isFavoriteTrack(MediaMetadataCompat track){
        if(track.keySet().contains("favorited")) {
            // True only when the key exists and its long value is exactly 1; any other value, such
            // as 0 or 2, gives false.
            if(track.getLong("favorited") == 1) {
                return true;
            }
        }
        return false;
    }
}
