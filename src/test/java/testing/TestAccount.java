package testing;

import app.config.ServerUrls;
import app.context.AppPreferences;
import app.keymanager.KeyEntry;
import app.keymanager.KeyManager2;
import app.storage.KeyDatabase;
import codec.KeyEncoder;
import crypto.KeyPair2;
import servers.KeyServer;
import servers.WebServer;

import java.util.Date;

/** A configured account: the wizard passed, a SIP user and password, the services at a test server. */
public final class TestAccount {
    public static final String PUSH_TOKEN = "test-push-token";

    private TestAccount() {
    }

    public static void signIn(String number, WebServer server) {
        ServerUrls.setWebServiceUri(server.baseUrl());
        ServerUrls.setWizardStep(1);
        AppPreferences.getInstance().put(number, "SipAccountSettings.mUserName");
        AppPreferences.getInstance().put(number, "SipAccountSettings.virtualPhoneNumber");
        AppPreferences.getInstance().put("0123abcd", "SipAccountSettings.mEncryptedPassword");
        AppPreferences.getInstance().put(PUSH_TOKEN, "ApplicationSettings.myPushToken");
    }

    /**
     * The account's own published key pair in the key database, as KeyManager2.onKeyPublished stores it
     * (that callback can't run here: it first asks Firebase for a push token).
     */
    public static KeyPair2 installOwnKeyPair() throws Exception {
        KeyManager2.getInstance().openDatabase();
        KeyDatabase db = new KeyDatabase();
        KeyPair2 pair = new KeyPair2();
        String keyId = KeyServer.keyId(pair);
        Date start = new Date(System.currentTimeMillis() - 3600000L);
        Date end = new Date(System.currentTimeMillis() + 86400000L);
        db.saveKey(new KeyEntry("OWN_KEY", start, end, keyId, 1, KeyEncoder.encode(pair.getPublicKey().getEncoded()), 1));
        db.saveKey(new KeyEntry("OWN_KEY", start, end, keyId, 2, KeyEncoder.encode(pair.getPrivateKey().getEncoded()), 1));
        return pair;
    }
}
