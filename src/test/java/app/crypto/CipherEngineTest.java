package app.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.crypto.keys.CipherIv;
import app.crypto.keys.PrivateKeyHolder;

import java.math.BigInteger;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;

import org.junit.Test;

/** The NaCl box that seals message payloads and attachments for one contact. */
public class CipherEngineTest {
    private static final byte[] ALICE_SK = hex("77076d0a7318a57d3c16c17251b26645df4c2f87ebc0992ab177fba51db92c2a");
    private static final byte[] ALICE_PK = hex("8520f0098930a754748b7ddcb43ef75a0dbf3a0d26381af4eba4a98eaa9b4e6a");
    private static final byte[] BOB_SK = hex("5dab087e624a8a4b79e17f8b83800ee66f3bb1292618b6fd1c2f8b27ff88e0eb");
    private static final byte[] BOB_PK = hex("de9edb7d7b7dc1b4d35b61c2ece435373f8343c85b78674dadfc7e146f882b4f");
    private static final byte[] NONCE = hex("69696ee955b62b73cd62bda875fc73d68219e0036b7a0b37");

    @Test
    public void sealsAsNaClBoxAndTheRecipientOpensIt() throws Exception {
        byte[] message = "<body>hello</body>".getBytes("UTF-8");
        byte[] boxed = new CipherEngine(new CipherIv(BOB_PK), new PrivateKeyHolder(ALICE_SK)).encrypt(NONCE, message);
        assertEquals(message.length + 16, boxed.length);
        assertArrayEquals(message, new CipherEngine(ALICE_PK, BOB_SK).decrypt(NONCE, boxed));
    }

    @Test
    public void matchesTheNaClTestVector() throws Exception {
        byte[] m = hex("be075fc53c81f2d5cf141316ebeb0c7b5228c52a4c62cbd44b66849b64244ffc"
                + "e5ecbaaf33bd751a1ac728d45e6c61296cdc3c01233561f41db66cce314adb31"
                + "0e3be8250c46f06dceea3a7fa1348057e2f6556ad6b1318a024a838f21af1fde"
                + "048977eb48f59ffd4924ca1c60902e52f0a089bc76897040e082f93776384864"
                + "5e0705");
        byte[] c = new CipherEngine(BOB_PK, ALICE_SK).encrypt(NONCE, m);
        assertArrayEquals(hex("f3ffc7703f9400e52a7dfb4b3d3305d98e993b9f48681273c29650ba32fc76ce"),
                Arrays.copyOf(c, 32));
    }

    @Test(expected = AEADBadTagException.class)
    public void refusesAChangedMessage() throws Exception {
        byte[] boxed = new CipherEngine(BOB_PK, ALICE_SK).encrypt(NONCE, new byte[] {1, 2, 3});
        boxed[17] ^= 1;
        new CipherEngine(ALICE_PK, BOB_SK).decrypt(NONCE, boxed);
    }

    private static byte[] hex(String s) {
        byte[] b = new BigInteger("01" + s, 16).toByteArray();
        return Arrays.copyOfRange(b, 1, b.length);
    }
}
