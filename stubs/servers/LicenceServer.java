/*
 * Stand-in for the licence server (can't be had here), on a {@link WebServer}. It always refuses.
 */
package servers;

/**
 * The licence server ("LicenceServer/activate|license|authorized"). It always refuses: its answers can't carry the
 * signature of the licence key the app holds, so the app must refuse each of them.
 */
public final class LicenceServer {

    private LicenceServer() {
    }

    public static void refuseAll(WebServer server) {
        server.on("/LicenceServer/", r -> new WebServer.Response(200,
                "no-signature\n<response><status>refused</status></response>"));
    }
}
