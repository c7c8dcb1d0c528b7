package at.quatevo.android.utils;

import android.content.Context;

import java.io.File;

public class StorageUtils {
    /**
     * The app's "audio-cache" folder inside its cache dir; mcpVars.getCacheRoot cuts
     * "/audio-cache" off to get the parent.
     */
    public static File getIndividualCacheDirectory(Context context) {
        File dir = new File(context.getCacheDir(), "audio-cache");
        dir.mkdirs();
        return dir;
    }
}
