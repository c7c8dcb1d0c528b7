// Stand-in for org.matomo.sdk.extra.TrackHelper (Matomo analytics SDK, not served by any registry).
package org.matomo.sdk.extra;

import java.util.HashMap;
import java.util.Map;

import org.matomo.sdk.Tracker;

public class TrackHelper {

    public static TrackHelper track() {
        return new TrackHelper();
    }

    public Screen screen(String path) {
        return new Screen(path);
    }

    public Download download() {
        return new Download();
    }

    public static class Screen {
        private final Map<String, String> hit = new HashMap<>();

        Screen(String path) {
            hit.put("type", "screen");
            hit.put("path", path);
        }

        public Screen title(String title) {
            hit.put("title", title);
            return this;
        }

        public void with(Tracker tracker) {
            tracker.track(hit);
        }
    }

    public static class Download {
        /**
         * Records a hit on every call; Matomo sends the download event only once per app version.
         */
        public void with(Tracker tracker) {
            Map<String, String> hit = new HashMap<>();
            hit.put("type", "download");
            tracker.track(hit);
        }
    }
}
