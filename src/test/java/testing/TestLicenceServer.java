package testing;

/**
 * The licence server ("LicenceServer/activate|license|authorized") on a {@link TestHttpsServer}. It always refuses:
 * its answers can't carry the signature of the licence key the app holds, so the app must refuse each of them.
 */
public final class TestLicenceServer {

    private TestLicenceServer() {
    }

    public static void refuseAll(TestHttpsServer server) {
        server.on("/LicenceServer/", r -> new TestHttpsServer.Response(200,
                "no-signature\n<response><status>refused</status></response>"));
    }
}
