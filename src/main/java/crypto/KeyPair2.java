package crypto;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.XECPrivateKey;
import java.security.interfaces.XECPublicKey;

// A Curve25519 key pair for the sodium (crypto_box) keys; the encoded forms are the raw 32-byte keys.
public final class KeyPair2 {
	private final Key publicKey;
	private final Key privateKey;

	public KeyPair2() {
		KeyPair pair;
		try {
			pair = KeyPairGenerator.getInstance("X25519").generateKeyPair();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("X25519 not available", e);
		}
		BigInteger u = ((XECPublicKey) pair.getPublic()).getU();
		byte[] raw = new byte[32];
		byte[] big = u.toByteArray();
		for (int i = 0; i < raw.length && i < big.length; i++) {
			raw[i] = big[big.length - 1 - i];
		}
		publicKey = new Key(raw);
		privateKey = new Key(((XECPrivateKey) pair.getPrivate()).getScalar().get());
	}

	public final Key getPublicKey() {
		return publicKey;
	}

	public final Key getPrivateKey() {
		return privateKey;
	}

	public static final class Key {
		private final byte[] encoded;

		Key(byte[] encoded) {
			this.encoded = encoded;
		}

		public final byte[] getEncoded() {
			return encoded.clone();
		}
	}
}
