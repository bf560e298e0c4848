package pin;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtils {
	private static final int IV_LENGTH = 12;

	private CryptoUtils() {
	}

	public static byte[] encrypt(byte[] data, byte[] key) throws KeyException, ProtocolException {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		byte[] sealed = run(Cipher.ENCRYPT_MODE, key, iv, data, 0, data.length);
		byte[] out = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
		System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
		return out;
	}

	public static byte[] decrypt(byte[] data, byte[] key) throws KeyException, ProtocolException {
		if (data == null || data.length <= IV_LENGTH) {
			throw new ProtocolException(new GeneralSecurityException("Encrypted data too short"));
		}
		return run(Cipher.DECRYPT_MODE, key, Arrays.copyOf(data, IV_LENGTH), data, IV_LENGTH, data.length - IV_LENGTH);
	}

	private static byte[] run(int mode, byte[] key, byte[] iv, byte[] data, int offset, int length)
			throws KeyException, ProtocolException {
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
			return cipher.doFinal(data, offset, length);
		} catch (InvalidKeyException | IllegalArgumentException e) {
			throw new KeyException(e);
		} catch (GeneralSecurityException e) {
			throw new ProtocolException(e);
		}
	}
}
