package crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPrivateKeySpec;
import java.security.spec.XECPublicKeySpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.util.Base64;

import codec.KeyEncoder;

/**
 * The own key pair published to the key server: the raw 32-byte Curve25519 keys, Base64 in the request,
 * must be a working pair, so that two users' keys agree on one shared secret.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class KeyPair2Test {

    @Test
    public void publishedKeysAgreeOnOneSecret() throws Exception {
        KeyPair2 alice = new KeyPair2();
        KeyPair2 bob = new KeyPair2();
        String published = KeyEncoder.encode(alice.getPublicKey().getEncoded());

        byte[] alicePublic = Base64.decode(published, Base64.NO_WRAP);
        assertEquals(32, alicePublic.length);
        assertEquals(32, alice.getPrivateKey().getEncoded().length);
        assertFalse(Arrays.equals(alicePublic, bob.getPublicKey().getEncoded()));

        byte[] seenByBob = agree(bob.getPrivateKey().getEncoded(), alicePublic);
        byte[] seenByAlice = agree(alice.getPrivateKey().getEncoded(), bob.getPublicKey().getEncoded());
        assertArrayEquals(seenByAlice, seenByBob);
    }

    private static byte[] agree(byte[] rawPrivate, byte[] rawPublic) throws Exception {
        KeyFactory factory = KeyFactory.getInstance("X25519");
        byte[] littleEndian = rawPublic.clone();
        for (int i = 0; i < 16; i++) {
            byte b = littleEndian[i];
            littleEndian[i] = littleEndian[31 - i];
            littleEndian[31 - i] = b;
        }
        PublicKey publicKey = factory.generatePublic(new XECPublicKeySpec(NamedParameterSpec.X25519, new BigInteger(1, littleEndian)));
        PrivateKey privateKey = factory.generatePrivate(new XECPrivateKeySpec(NamedParameterSpec.X25519, rawPrivate));
        KeyAgreement agreement = KeyAgreement.getInstance("X25519");
        agreement.init(privateKey);
        agreement.doPhase(publicKey, true);
        return agreement.generateSecret();
    }
}
