// Stand-in for org.matomo.sdk.Tracker (Matomo analytics SDK, not served by any registry).
// It keeps the hits it is given in a list and sends nothing.
package org.matomo.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final String url;
    private final int siteId;
    private final List<Map<String, String>> hits = new ArrayList<>();

    Tracker(String url, int siteId) {
        this.url = url;
        this.siteId = siteId;
    }

    public synchronized void track(Map<String, String> hit) {
        hits.add(hit);
    }
}
