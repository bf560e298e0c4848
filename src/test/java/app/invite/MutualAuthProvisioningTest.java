package app.invite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

import app.config.ServerUrls;
import app.context.AppPreferences;
import app.core.StringCipher;
import testing.Await;
import servers.ProvisioningServer;
import servers.WebServer;

/** Mutual-TLS provisioning: the URL's data stored, the client and server certificates downloaded with the
 * provisioning credentials, then a connection test to the server with them. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MutualAuthProvisioningTest {

    @Test
    public void theCertificatesAreFetchedAndTheServerReachedWithThem() throws Exception {
        try (WebServer server = new WebServer()) {
            byte[] serverCert = provision(server, server.baseUrl() + "services/");
            server.take("/services/", 10000, ShadowLooper::idleMainLooper);
            Await.until("authenticated", MutualAuthManager.getInstance()::isAuthenticated);
            File files = RuntimeEnvironment.getApplication().getFilesDir();
            assertTrue(new File(files, "global.p12").isFile());
            assertEquals(serverCert.length, new File(files, "server.cer").length());
            assertEquals("alice", MutualAuthManager.getInstance().getAuthData().getCommonName());
        }
    }

    @Test
    public void aServerOutOfReachStopsTheServiceAndLeavesTheErrorPending() throws Exception {
        try (WebServer server = new WebServer()) {
            int closed;
            try (java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
                closed = socket.getLocalPort();
            }
            provision(server, "https://127.0.0.1:" + closed + "/services/");
            Await.until("the error pending", () -> {
                ShadowLooper.idleMainLooper();
                return AppPreferences.getInstance().getBoolean("ApplicationSettings.mutualAuthErrorPending", false);
            });
            assertFalse(MutualAuthManager.getInstance().isAuthenticated());
            assertTrue(AppPreferences.getInstance().getBoolean("ApplicationSettings.sipServiceStopped", false));
        }
    }

    /** Provisions from the URL with {@code server}'s certificates and {@code services} as the server to test the
     * connection with; the server's certificate. */
    private static byte[] provision(WebServer server, String services) throws Exception {
        byte[] clientP12 = clientKeyStore();
        byte[] serverCert = WebServer.certificate();
        ProvisioningServer provisioning = new ProvisioningServer(server, "prov", "prov-pw");
        provisioning.publish("/certs/client/global.p12", clientP12);
        provisioning.publish("/certs/server/server.cer", serverCert);
        server.on("/services/", r -> new WebServer.Response(200, "ok"));
        ServerUrls.setWebServiceUri(services);
        AppPreferences.getInstance().put(true, "ApplicationSettings.mutualAuthenticationEnabled");
        AppPreferences.getInstance().put("https://provisioning.example.test/?access=" + provisioningData(server.baseUrl()),
                "ApplicationSettings.provisioningUrl");
        MutualAuthManager authentication = MutualAuthManager.getInstance();
        authentication.initialize();

        authentication.startAuthentication(1);

        server.take("/certs/client/global.p12", 10000, ShadowLooper::idleMainLooper);
        server.take("/certs/server/server.cer", 10000, ShadowLooper::idleMainLooper);
        // from here the test server is trusted only through the certificate just downloaded
        HttpsURLConnection.setDefaultSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
        return serverCert;
    }

    // the 26 provisioning fields, "§§"-joined and encrypted as the provisioning server puts them in the URL
    private static String provisioningData(String base) throws Exception {
        String[] fields = new String[26];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = "";
        }
        fields[0] = "alice";
        fields[1] = "server.cer";
        fields[2] = ".p12";
        fields[3] = "global.p12";
        fields[4] = "p12pass";
        fields[5] = base + "certs/server";
        fields[6] = base + "certs/client";
        fields[7] = "prov";
        fields[8] = "prov-pw";
        fields[9] = "false";
        fields[14] = "ACME";
        return StringCipher.encryptWithRandomIv(String.join("§§", fields)).replace('+', '-').replace('/', '_');
    }

    private static byte[] clientKeyStore() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=alice");
        long now = System.currentTimeMillis();
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.ONE, new Date(now - 86400000L), new Date(now + 86400000L), name, pair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("alice", pair.getPrivate(), "p12pass".toCharArray(), new Certificate[] {cert});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.store(out, "p12pass".toCharArray());
        return out.toByteArray();
    }
}
