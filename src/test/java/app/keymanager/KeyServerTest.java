package app.keymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import app.context.AppPreferences;
import crypto.KeyPair2;
import testing.AppStatics;
import testing.Await;
import testing.TestAccount;
import servers.WebServer;
import servers.KeyServer;
import testing.TestPushService;
import testing.UnlockedStorage;

/** The account's own key pair is made and published on the key server; contacts' public keys are fetched from it. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = TestPushService.class, instrumentedPackages = "com.google.firebase.messaging")
public class KeyServerTest {
    private WebServer server;
    private KeyServer keys;

    @Before
    public void signIn() throws Exception {
        server = new WebServer();
        keys = new KeyServer(server);
        TestAccount.signIn("390001", server);
        UnlockedStorage.withPin("135790");
    }

    @After
    public void forgetTheApp() throws Exception {
        server.close();
        AppStatics.reset();
    }

    @Test
    public void theOwnKeyPairIsMadePublishedAndKept() throws Exception {
        AppPreferences.getInstance().put("NO_TOKEN", "ApplicationSettings.myPushToken");
        KeyManager2.getInstance().initKeyPair();
        WebServer.Request publish = server.take("/keyserver/v1/publish", 10000);
        assertTrue(publish.headers.get("x-privateserver-auth").startsWith("390001/s:"));

        Await.until("the own key", () -> {
            try {
                return KeyManager2.getInstance().findOwnKey(null) != null;
            } catch (Exception notYet) {
                return false;
            }
        });
        KeyEntry own = KeyManager2.getInstance().findOwnKey(null);
        assertEquals(2, own.getKeyType());
        assertEquals(keys.publishedKeyId(), own.getKeyId());
        assertEquals(keys.publishedKey(), Base64.encodeToString(publicKeyOf(Base64.decode(own.getEncodedKey(), Base64.DEFAULT)),
                Base64.NO_WRAP));
        Await.until("the push token", () -> TestPushService.TOKEN.equals(
                AppPreferences.getInstance().getString("ApplicationSettings.myPushToken", "")));

        KeyManager2.getInstance().initKeyPair();
        try {
            server.take("/keyserver/v1/publish", 500);
            fail("a second key pair was published");
        } catch (AssertionError expected) {
            // the kept pair is used
        }
    }

    @Test
    public void aContactsPublicKeyIsFetchedAndKept() throws Exception {
        KeyPair2 peer = keys.addPeer("+39061234567");
        KeyManager2.getInstance().openDatabase();
        KeyManager2.getInstance().requestKey("+39061234567");

        KeyEntry entry = awaitKey("+39061234567");
        assertEquals(1, entry.getKeyType());
        assertEquals(KeyServer.keyId(peer), entry.getKeyId());
        assertEquals(Base64.encodeToString(peer.getPublicKey().getEncoded(), Base64.NO_WRAP), entry.getEncodedKey());
    }

    @Test
    public void aNumberWithNoKeyOnTheServerIsMarkedSo() throws Exception {
        KeyManager2.getInstance().openDatabase();
        KeyManager2.getInstance().requestKey("+39069999999");
        server.take("/keyserver/v1/get", 10000);
        Await.until("the answer", () -> {
            try {
                KeyManager2.getInstance().findKey("+39069999999");
                return false;
            } catch (KeyServerConnectionException notOnServer) {
                return true;
            } catch (Exception notYet) {
                return false;
            }
        });
    }

    /** X25519(private, 9): the public key that goes with a raw private key. */
    private static byte[] publicKeyOf(byte[] rawPrivate) throws Exception {
        java.security.KeyFactory factory = java.security.KeyFactory.getInstance("X25519");
        java.security.spec.NamedParameterSpec curve = java.security.spec.NamedParameterSpec.X25519;
        javax.crypto.KeyAgreement agreement = javax.crypto.KeyAgreement.getInstance("X25519");
        agreement.init(factory.generatePrivate(new java.security.spec.XECPrivateKeySpec(curve, rawPrivate)));
        agreement.doPhase(factory.generatePublic(new java.security.spec.XECPublicKeySpec(curve, java.math.BigInteger.valueOf(9))), true);
        return agreement.generateSecret();
    }

    private static KeyEntry awaitKey(String number) throws Exception {
        Await.until("the key of " + number, () -> {
            try {
                return KeyManager2.getInstance().findKey(number) != null;
            } catch (Exception notYet) {
                return false;
            }
        });
        return KeyManager2.getInstance().findKey(number);
    }
}
