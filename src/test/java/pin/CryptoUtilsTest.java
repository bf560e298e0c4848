package pin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

/** The database secret and the SIP password are sealed with a PIN- or app-derived key: only that key opens them. */
public class CryptoUtilsTest {
    private static final byte[] KEY = new byte[32];
    private static final byte[] OTHER_KEY = new byte[32];

    static {
        Arrays.fill(KEY, (byte) 7);
        Arrays.fill(OTHER_KEY, (byte) 8);
    }

    @Test
    public void sealedSecretOpensWithItsKeyAndIsNotStoredInClear() throws Exception {
        byte[] secret = "database-secret-0123456789abcdef".getBytes(StandardCharsets.UTF_8);
        byte[] sealed = CryptoUtils.encrypt(secret, KEY);

        assertFalse(new String(sealed, StandardCharsets.ISO_8859_1).contains("database-secret"));
        assertFalse(Arrays.equals(sealed, CryptoUtils.encrypt(secret, KEY)));
        assertArrayEquals(secret, CryptoUtils.decrypt(sealed, KEY));
    }

    @Test
    public void anotherPinKeyCannotOpenTheSecret() throws Exception {
        byte[] sealed = CryptoUtils.encrypt("secret".getBytes(StandardCharsets.UTF_8), KEY);
        try {
            CryptoUtils.decrypt(sealed, OTHER_KEY);
            fail("opened with the wrong key");
        } catch (ProtocolException expected) {
            // the authentication tag does not match
        }
    }

    @Test
    public void alteredOrTruncatedDataIsRefused() throws Exception {
        byte[] sealed = CryptoUtils.encrypt("secret".getBytes(StandardCharsets.UTF_8), KEY);
        sealed[sealed.length - 1] ^= 1;
        assertRefused(sealed);
        assertRefused(Arrays.copyOf(sealed, 5));
    }

    @Test
    public void aKeyOfNoAesSizeIsAKeyError() throws Exception {
        try {
            CryptoUtils.encrypt(new byte[4], new byte[5]);
            fail("encrypted with a 5-byte key");
        } catch (KeyException expected) {
            assertTrue(expected.getCause() != null);
        }
    }

    private static void assertRefused(byte[] data) throws KeyException {
        try {
            CryptoUtils.decrypt(data, KEY);
            fail("altered data opened");
        } catch (ProtocolException expected) {
            // refused
        }
    }
}
