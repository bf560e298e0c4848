/*
 * Keeps the database secret in settings as a hex string encrypted under a key derived from the
 * PIN, and reacts to PIN events by re-wrapping that secret or re-keying the HistoryDatabase set
 * through setDbHelper. derivePassword unwraps the secret with the current derived key and
 * hex-encodes it as the database password; without a PIN the separate value from getStoredSecret
 * is used instead. onPinUnlocked opens the dependent stores in a fixed order.
 */
package app.storage;

import app.contacthistory.ui.HistoryCache;
import app.crash.SipSettingsHelper;
import app.keymanager.KeyManager2;
import app.log.Log2;
import app.upload.TransferDatabase;
import org.apache.commons.ssl.util.Hex;
import pin.ContactChangeListener;
import pin.CryptoManager;
import pin.CryptoUtils;
import pin.KeyException;
import pin.PinException;
import pin.ProtocolException;
import zorg.platform.android.AndroidPlatform;

public final class PinManager implements ContactChangeListener {
	private static PinManager instance;
	private HistoryDatabase dbHelper;
	private SipSettingsHelper settings = SipSettingsHelper.getInstance();

	private PinManager() {
	}

	public static PinManager getInstance() {
		if (instance == null) {
			instance = new PinManager();
		}
		return instance;
	}

	// Re-encrypts the stored database secret with a key derived from the new PIN.
	@Override
	public final void onPinStored(String newPin) throws PinException, KeyException, ProtocolException {
		Log2.logAt(Log2.infoLevel, "**** DB **** - change pin");
		byte[] oldValue = Hex.decode(settings.getParam4()),
			decryptedValue = null,
			masterKey = pin.PinManager.getInstance().getDerivedKey(),
			secretValue = null;
		if (masterKey != null) {
			// The secret is unwrapped before anything is written, so a locked app throws below and
			// leaves the stored value untouched.
			secretValue = CryptoUtils.decrypt(oldValue, CryptoManager.getInstance().deriveKey(masterKey));
		} else {
			throw new PinException("Unable to retrieve master key - application locked");
		}
		decryptedValue = secretValue;
		byte[] pinKey;
		try {
			// Any failure while hashing or deriving is rethrown as ProtocolException.
			pinKey = CryptoManager.getInstance().deriveKey(CryptoManager.getInstance().hashPin(newPin));
		} catch (Exception e) {
			throw new ProtocolException(e);
		}
		// The plaintext secret stays the same and only its wrapping key changes, so the password
		// derivePassword yields is unchanged and the database is not reopened here.
		secretValue = CryptoUtils.encrypt(decryptedValue, pinKey);
		settings.setParam4(Hex.encode(secretValue));
	}

	@Override
	public final void onPinCleared() {
		Log2.logAt(Log2.infoLevel, "**** DB **** - remove pin");
		// An empty value is what hasPin reads as no PIN; the database is then reopened with
		// getStoredSecret's value. setDbHelper must have run first, since dbHelper is used
		// directly.
		settings.setParam4("");
		dbHelper.reopen(getStoredSecret());
	}

	// Stores a fresh random secret encrypted with the PIN key and re-keys the database with it.
	@Override
	public final void onPinSaved(String newPin) throws ProtocolException, KeyException {
		Log2.logAt(Log2.infoLevel, "**** DB **** - set new pin");
		byte[] masterKey,
			secretValue = null;
		try {
			masterKey = CryptoManager.getInstance().deriveKey(CryptoManager.getInstance().hashPin(newPin));
		} catch (Exception e) {
			throw new ProtocolException(e);
		}
		// A new 32-byte random secret replaces the earlier one; derivePassword hex-encodes it as
		// the database password, which is why the database is reopened right after.
		byte[] clearData = AndroidPlatform.getInstance().getRandomGenerator().getBytes(32);
		secretValue = CryptoUtils.encrypt(clearData, masterKey);
		settings.setParam4(Hex.encode(secretValue));
		try {
			dbHelper.reopen(derivePassword());
		} catch (PinException e) {
			// A PinException from derivePassword is logged and not rethrown; the new encrypted
			// secret stays saved either way.
			Log2.logError("Unable to change DB encryption password", e);
		}
	}

	@Override
	public final void onPinUnlocked() {
		// DatabaseManager.open in this sequence is what turns the address-book calls from no-ops
		// into real queries.
		KeyManager2.getInstance().initKeyPair();
		HistoryCache.getInstance().openDatabase();
		TransferDatabase.getInstance().ensureDataStore();
		DatabaseManager.getInstance().open();
		GroupRepository.getInstance().initialize();
		KeyManager2.getInstance().requestRemoteSettings();
	}

	final String derivePassword() throws KeyException, ProtocolException, PinException {
		byte[] secretValue = Hex.decode(settings.getParam4()),
			decryptedValue = null,
			masterKey = pin.PinManager.getInstance().getDerivedKey();
		if(masterKey != null) {
			decryptedValue = CryptoUtils.decrypt(secretValue, CryptoManager.getInstance().deriveKey(masterKey));
		} else {
			throw new PinException("Unable to retrieve master key - application locked");
		}
		// For example, a 32-byte secret becomes a 64-character hex password.
		return Hex.encode(decryptedValue);
	}

	final String getStoredSecret() {
		return settings.getOrCreateParam5();
	}

	public final boolean hasPin() {
		// True after onPinSaved or onPinStored have written an encrypted secret, false after
		// onPinCleared writes "".
		return !"".equals(settings.getParam4());
	}

	public final boolean isLocked() {
		// Locked means a PIN exists but no derived key is available; with no PIN this is false
		// even when there is no key.
		return pin.PinManager.getInstance().getDerivedKey() == null && hasPin();
	}

	final void setDbHelper(HistoryDatabase dbHelper) {
		this.dbHelper = dbHelper;
	}
}
