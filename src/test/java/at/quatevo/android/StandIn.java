package at.quatevo.android;

import at.quatevo.android.utils.Sc;

import standin.api.ApiServer;

/**
 * The stand-in API for tests: one server per test JVM on a free port, its catalogue reset at
 * every call, and the app's API and link-resolving hosts pointed at it.
 */
public class StandIn {
    private static ApiServer server;

    public static synchronized ApiServer api() {
        if (server == null) {
            server = ApiServer.start(0);
        }
        server.reset();
        Sc.apiHost = server.baseUrl();
        Sc.resolveHost = server.baseUrl();
        return server;
    }
}
