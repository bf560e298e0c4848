package app.invite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import app.config.ServerUrls;
import app.context.AppPreferences;
import app.keymanager.KeyManager2;
import testing.TestAccount;
import servers.KeyServer;
import servers.WebServer;

/** The app's HTTPS requests: form posts, and JSON/XML requests signed with the SIP account's credentials. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class HttpsRequestsTest {

    @Test
    public void aFormIsPostedAndTheAnswerOrErrorHandedBack() throws Exception {
        try (WebServer server = new WebServer()) {
            server.on("/form/post", request -> new WebServer.Response(200, "registered"));
            server.on("/form/missing", request -> new WebServer.Response(404, "no such service"));
            HashMap<String, String> form = new HashMap<>();
            form.put("phone", "+39 06 1234567");
            form.put("otp", "12&34");
            Answers answers = new Answers();

            new HttpConnector(server.baseUrl() + "form/post", form, answers).execute();
            WebServer.Request posted = server.take("/form/post", 5000);
            assertEquals("POST", posted.method);
            assertTrue(posted.headers.get("content-type").startsWith("application/x-www-form-urlencoded"));
            assertEquals(form, decode(posted.text()));
            assertEquals("200 registered", answers.last);

            new HttpConnector(server.baseUrl() + "form/missing", form, answers).execute();
            assertEquals("404 no such service", answers.last);
        }
    }

    @Test
    public void aKeyServerRequestIsSignedWithTheAccountsDigest() throws Exception {
        try (WebServer server = new WebServer()) {
            TestAccount.signIn("100", server);
            AppPreferences.getInstance().getSettingsManager().getConfig().getSipAccount().setPassword("s3cret");
            AppPreferences.getInstance().put("pbx.example.test", "SipAccountSettings.mRealm");
            new KeyServer(server);

            KeyManager2.getInstance().requestKey("+39061234567");
            WebServer.Request request = server.take("/keyserver/v1/get", 10000);

            String[] auth = request.headers.get("x-privateserver-auth").split("/s:");
            assertEquals("100", auth[0]);
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(MessageDigest.getInstance("MD5").digest("100:pbx.example.test:s3cret".getBytes("UTF-8")), "HmacSHA1"));
            mac.update((request.headers.get("date") + "\n").getBytes("UTF-8"));
            assertArrayEquals(mac.doFinal(request.body), Base64.decode(auth[1], Base64.NO_WRAP));
        }
    }

    @Test
    public void aServerThatDropsTheTlsHandshakeIsReportedAsAFailure() throws Exception {
        try (ServerSocket dropping = dropsEachConnection(() -> { })) {
            Answers answers = new Answers();
            new HttpConnector("https://127.0.0.1:" + dropping.getLocalPort() + "/form/post", new HashMap<>(), answers).execute();
            assertTrue(String.valueOf(answers.last), answers.last != null && answers.last.startsWith("failure"));
        }
    }

    @Test
    public void aKeyRequestWhoseTlsHandshakeTheServerDropsIsSentAgain() throws Exception {
        try (WebServer server = new WebServer()) {
            TestAccount.signIn("100", server);
            new KeyServer(server);
            try (ServerSocket dropping = dropsEachConnection(() -> ServerUrls.setWebServiceUri(server.baseUrl()))) {
                ServerUrls.setWebServiceUri("https://127.0.0.1:" + dropping.getLocalPort() + "/");
                KeyManager2.getInstance().requestKey("+39061234567");
                server.take("/keyserver/v1/get", 10000);
            }
        }
    }

    /** A local server socket that closes each connection it accepts, after running {@code onAccept}. */
    private static ServerSocket dropsEachConnection(Runnable onAccept) throws Exception {
        ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) {
                    Socket accepted = socket.accept();
                    onAccept.run();
                    accepted.close();
                }
            } catch (Exception closed) {
                // the test is over
            }
        }).start();
        return socket;
    }

    private static Map<String, String> decode(String form) throws Exception {
        Map<String, String> fields = new HashMap<>();
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            fields.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        return fields;
    }

    private static final class Answers implements ResponseListener {
        String last;

        @Override
        public void onResponse(int code, byte[] body) {
            last = code + " " + new String(body, StandardCharsets.UTF_8);
        }

        @Override
        public void onFailure(int code, Exception e, byte[] body) {
            last = "failure " + code + " " + e;
        }

        @Override
        public void onBegin() {
        }

        @Override
        public void onEnd() {
        }
    }
}
