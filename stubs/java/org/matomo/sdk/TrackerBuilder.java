// Stand-in for org.matomo.sdk.TrackerBuilder (Matomo analytics SDK, not served by any registry).
package org.matomo.sdk;

public class TrackerBuilder {
    private final String url;
    private final int siteId;

    private TrackerBuilder(String url, int siteId) {
        this.url = url;
        this.siteId = siteId;
    }

    public static TrackerBuilder createDefault(String url, int siteId) {
        return new TrackerBuilder(url, siteId);
    }

    public Tracker build(Matomo matomo) {
        return new Tracker(url, siteId);
    }
}
