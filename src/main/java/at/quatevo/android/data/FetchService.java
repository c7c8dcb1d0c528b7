/*
 * Fetches one page of songs as a JSON array on the IntentService worker thread and bulk-inserts it
 * under the "fetch" tag through MediaHelper. A signed-in user gets the authenticated feed; anyone
 * else gets the popular explore list.
 */
package at.quatevo.android.data;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import at.quatevo.android.utils.Luser;
import at.quatevo.android.utils.MediaHelper;
import at.quatevo.android.utils.Sc;
import at.quatevo.android.utils.Utils;

import org.json.JSONArray;

public class FetchService extends IntentService {

    private static final String TAG = "FetchVideoService";

    public FetchService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try{

            String loc = "";
            JSONArray songs;
            if (Luser.user != null) {
                String URL = Sc.getAuthUrl(Sc.getFeedUrl(0, ""));
                songs = Utils.getJsonArray(this, URL);
            } else {
                String URL = Sc.getExploreUrl("popular", 0, loc);
                songs = Utils.getJsonArray(this, URL);
            }
            MediaHelper.bulkInsert(getApplicationContext(), "fetch", songs);
        } catch (Exception e) {
            // Any failure, in the request or the insert, is logged and dropped, so nothing is
            // inserted when the download throws.
            Log.e(TAG, "Error occurred in downloading videos");
            e.printStackTrace();
        }
    }

}
