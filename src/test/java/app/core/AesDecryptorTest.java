package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The text cipher behind StringCipher, the PIN recovery key and group attachments. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AesDecryptorTest {

    @Test
    public void textWithIvPrefixComesBackWithAnyKeyLength() throws Exception {
        AesDecryptor cipher = new AesDecryptor();
        String iv = AesDecryptor.generateIv(16);
        assertEquals(16, iv.length());
        String sealed = iv + cipher.encrypt("+39 333 1234567", "SECRET_KEY_PLACEHOLDER", iv);
        assertNotEquals("+39 333 1234567", sealed.substring(16));
        assertEquals("+39 333 1234567", cipher.decrypt(sealed.substring(16), "SECRET_KEY_PLACEHOLDER", sealed.substring(0, 16)));

        // the PIN recovery key: a SHA-256 digest read as US-ASCII text
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("alice1a2b3c4d".getBytes(StandardCharsets.US_ASCII));
        String key = new String(digest, StandardCharsets.US_ASCII);
        String recovery = iv + cipher.encrypt("1234", key, iv);
        assertEquals("1234", cipher.decrypt(recovery.substring(16), key, recovery.substring(0, 16)));
    }

    @Test
    public void attachmentBytesComeBackWithTheSameKeyAndIv() throws Exception {
        AesDecryptor cipher = new AesDecryptor();
        String key = AesDecryptor.randomString(32);
        String iv = AesDecryptor.randomString(16);
        byte[] data = new byte[1000];
        new java.util.Random(1).nextBytes(data);
        byte[] sealed = cipher.encrypt(key, iv, data);
        assertEquals(1008, sealed.length);
        assertArrayEquals(data, cipher.decrypt(iv, key, sealed));
    }
}
