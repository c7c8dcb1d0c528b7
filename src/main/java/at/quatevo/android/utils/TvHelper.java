/*
 * Reports whether the device runs in television UI mode and logs which case applies.
 */
package at.quatevo.android.utils;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

public class TvHelper {
    public static boolean isTvUiMode(Context context) {
        // Asks the system UiModeManager on each call, with no caching.
        UiModeManager manager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // TV devices report the television UI mode type
        if (manager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            Utils.l("Running in TV mode");
            return true;
        } else {
            Utils.l("Running on a non-TV mode");
            return false;
        }
    }
}
