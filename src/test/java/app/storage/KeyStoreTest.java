package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Date;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.keymanager.KeyEntry;
import app.keymanager.KeyManager2;
import app.keymanager.KeyServerTimeoutException;
import app.keymanager.RevokedKeyException;

/** The message keys kept in the history database: contacts' public keys and the user's own key pairs. */
@RunWith(RobolectricTestRunner.class)
public class KeyStoreTest {

    @Test
    public void contactKeysFromTheServerAreFoundAndARevokedOneRefused() throws Exception {
        KeyManager2 keys = KeyManager2.getInstance();
        keys.openDatabase();
        keys.importKeys(new JSONArray("[" + key("+39067770001", "k-1", false) + "," + key("+39067770002", "k-2", true) + "]"));

        assertEquals("k-1", keys.findKey("+39067770001").getKeyId());
        try {
            keys.findKey("+39067770002");
            fail("a revoked key was used");
        } catch (RevokedKeyException expected) {
        }
        try {
            keys.findKey("+39067770003");
            fail("a key that was never stored was found");
        } catch (KeyServerTimeoutException expected) {
        }
    }

    @Test
    public void theNewestOwnKeyPairIsUsed() throws Exception {
        KeyDatabase store = new KeyDatabase();
        store.clearSodiumKeys();
        store.saveKey(new KeyEntry("OWN_KEY", new Date(1000L), new Date(9000L), "own-old", 2, "AAAA", 1));
        store.saveKey(new KeyEntry("OWN_KEY", new Date(5000L), new Date(9000L), "own-new", 2, "BBBB", 1));
        store.saveKey(new KeyEntry("OWN_KEY", new Date(5000L), new Date(9000L), "own-new", 1, "CCCC", 1));

        KeyManager2.getInstance().openDatabase();
        KeyEntry own = KeyManager2.getInstance().findOwnKey(null);
        assertEquals("own-new", own.getKeyId());
        assertEquals("BBBB", own.getEncodedKey());
        assertEquals("own-old", KeyManager2.getInstance().findOwnKey("own-old").getKeyId());
    }

    private static String key(String callerId, String keyId, boolean revoked) {
        return "{\"validityStart\":\"2026-01-01T00:00:00+0000\",\"validityEnd\":\"2027-01-01T00:00:00+0000\",\"callerId\":\""
                + callerId + "\",\"keyIdentifier\":\"" + keyId + "\",\"revoked\":" + revoked + "}";
    }
}
