package pin;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.ssl.util.Hex;

import app.context.AppPreferences;

public final class CryptoManager {
	private static final int HASH_ROUNDS = 10000;
	private static CryptoManager instance;
	private byte[] key;

	private CryptoManager() {
	}

	public static synchronized CryptoManager getInstance() {
		if (instance == null) {
			instance = new CryptoManager();
		}
		return instance;
	}

	// Prepares the application key off the main thread, then lets the waiting start-up go on.
	public final void register(final CryptoListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					getKey();
					listener.onReady();
				} catch (KeyException | ProtocolException e) {
					listener.onError(new CryptoException(e));
				} finally {
					listener.releaseBootLock();
				}
			}
		}, "CryptoManager").start();
	}

	// The application key: a random secret kept in param2, stretched with the salt in param1.
	public final synchronized byte[] getKey() throws KeyException, ProtocolException {
		if (key == null) {
			AppPreferences prefs = AppPreferences.getInstance();
			String salt = prefs.getString("ApplicationSettings.param1", "");
			String secret = prefs.getString("ApplicationSettings.param2", "");
			if (salt.isEmpty() || secret.isEmpty()) {
				salt = Hex.encode(randomBytes(16));
				secret = Hex.encode(randomBytes(32));
				prefs.put(salt, "ApplicationSettings.param1");
				prefs.put(secret, "ApplicationSettings.param2");
				prefs.save();
			}
			key = deriveKey(stretch(Hex.decode(salt), Hex.decode(secret)));
		}
		return key;
	}

	// Salted, iterated SHA-256 of the PIN; the salt is ApplicationSettings.pinSalt.
	public final byte[] hashPin(String pin) throws ProtocolException {
		String salt = AppPreferences.getInstance().getString("ApplicationSettings.pinSalt", "");
		return stretch(Hex.decode(salt), pin.getBytes(StandardCharsets.UTF_8));
	}

	// The key derived from a PIN is its salted hash, so deriveKey(hashPin(p)) equals deriveKey(deriveKey(p)).
	public final byte[] deriveKey(String pin) throws ProtocolException {
		return hashPin(pin);
	}

	public final byte[] deriveKey(byte[] material) throws KeyException {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(material, "HmacSHA256"));
			return mac.doFinal("pin.CryptoManager.key".getBytes(StandardCharsets.UTF_8));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new KeyException(e);
		}
	}

	private static byte[] stretch(byte[] salt, byte[] value) throws ProtocolException {
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			sha.update(salt);
			byte[] out = sha.digest(value);
			for (int i = 1; i < HASH_ROUNDS; i++) {
				sha.update(salt);
				out = sha.digest(out);
			}
			return out;
		} catch (GeneralSecurityException e) {
			throw new ProtocolException(e);
		}
	}

	private static byte[] randomBytes(int size) {
		byte[] bytes = new byte[size];
		new SecureRandom().nextBytes(bytes);
		return bytes;
	}
}
