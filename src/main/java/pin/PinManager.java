/*
 * Keeps the process-wide PIN lock state: whether the app counts as unlocked, the key derived from
 * the PIN, and the wrong-attempt counter and lockout wait held in preferences. Entry points such
 * as tryPinWithFallback, verifyPinAndUnlock and acceptDerivedKey check or receive a PIN result,
 * then reset retries, set the unlocked flag, restart the cache alarm and notify registered
 * listeners. Failed attempts raise the retry count until it reaches the maximum, which starts a
 * lockout countdown service. isWaiting and applyLockout end the lockout once the stored wait is no
 * longer positive. PIN hashes are kept as hex strings under a primary and a secondary preference
 * key.
 */
package pin;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import androidx.biometric.BiometricManager;



import app.alarm.AlarmScheduler;
import app.call.audio.AppSecurityController;
import app.call2.CallInfo;
import app.config.ConfigStore;
import app.context.AppPreferences;
import app.context.PushManager;
import app.contacthistory.ui.HistoryCache;
import app.crash.SipSettingsHelper;
import app.dialog.NotificationHelper;
import app.listeners.CallProgressNotifier;
import app.log.Log2;
import app.storage.UnreadEventsStore;
import app.thumbnail.ThumbnailCache;

import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.android.activity.MainActivity;
import com.garvirio.crypto.LockCountdownIntentService;


import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.ssl.util.Hex;

import zorg.platform.android.AndroidPlatform;

public final class PinManager {
	/**
	 * Lazily created single instance returned by every getInstance call.
	 */
	private static PinManager pinManager;
	/**
	 * Listeners notified on store, save, unlock and clear; addListener keeps at most one entry per
	 * equal listener.
	 */
	private ArrayList<ContactChangeListener> listeners;
	/**
	 * In-memory unlock flag; every new instance starts locked.
	 */
	private boolean unlocked;
	private String label;
	private String tag;
	/**
	 * Key derived from the last accepted PIN; null until a PIN is stored, saved or accepted, and
	 * reset to null by clearPinData.
	 */
	private byte[] derivedKey;
	private SipSettingsHelper settings;

	private PinManager() {
		label = null;
		tag = null;
		settings = SipSettingsHelper.getInstance();
		unlocked = false;
		listeners = new ArrayList<ContactChangeListener>();
	}

	public static PinManager getInstance() {
		if (pinManager == null) {
			pinManager = new PinManager();
		}
		return pinManager;
	}

	/**
	 * Cancels alarm id 1 before scheduling it again, so each call restarts the countdown from now.
	 * The preference is in seconds and defaults to 600, giving 600 * 1000 = 600000 ms.
	 */
	private void startPinCache() {
		AlarmScheduler.cancelAlarm(PrivateDroidApplication.getContext(), 1);
		Context context = PrivateDroidApplication.getContext();
		int pinSeconds = AppPreferences.getInstance().getInt(600, "ApplicationSettings.pinCaching");
		AlarmScheduler.scheduleAlarm(context, 1, pinSeconds * 1000);
	}

	/**
	 * Synchronized, and checked against running services, so a second countdown service is not
	 * started while one is still running. Otherwise it copies the configured lock time into
	 * pinLockWaitSeconds, which getWaitSeconds and isWaiting read, and starts the service with the
	 * start action.
	 */
	public final synchronized void startLockCountdown() {
        boolean running = false;
        ActivityManager mgr = (ActivityManager) PrivateDroidApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (mgr != null) {
            for (ActivityManager.RunningServiceInfo service : mgr.getRunningServices(Integer.MAX_VALUE)) {
                    if (LockCountdownIntentService.class.getName().equals(service.service.getClassName())) {
                            running = true;
                            break;
                    }
            }
        }
    	if (running) {
    		return;
    	}
		long lockTime = settings.getPinLockTime();
        AppPreferences.getInstance().put(lockTime, "ApplicationSettings.pinLockWaitSeconds");
        Intent intent = new Intent(PrivateDroidApplication.getContext(), LockCountdownIntentService.class);
        intent.setAction("com.garvirio.lockcountdown.start");
        PrivateDroidApplication.getContext().startService(intent);
    }

	/**
	 * Drops only the in-memory flag; the asynchronous PIN check is skipped while the call manager
	 * is busy.
	 */
	public final void expirePin() {
		Log2.logAt(Log2.infoLevel, "setPinExpired()");
		unlocked = false;
		if (!PushManager.callManager.isBusy()) {
			AppSecurityController.getInstance().checkForPinProtectionAsync();
		}
	}

	public final void addListener(ContactChangeListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * Writes the new hash, clears param7 and resets retries before unlocking. Listeners run before
	 * derivedKey is updated, so a listener calling getDerivedKey sees the previous key.
	 */
	public final void storePin(String newPin) throws Exception {
		byte[] hashed = CryptoManager.getInstance().hashPin(newPin);
		String hex = Hex.encode(hashed);
		AppPreferences.getInstance().put(hex, "ApplicationSettings.pinKey");
		clearPinParam();
		settings.setWrongPinRetries(0);
		unlocked = true;
		startPinCache();
		for (ContactChangeListener listener : listeners) {
			listener.onPinStored(newPin);
		}
		derivedKey = CryptoManager.getInstance().deriveKey(newPin);
	}

	public final void clearPinParam() {
		AppPreferences.getInstance().put("", "ApplicationSettings.param7");
	}

	public final int getMaxRetries() {
		return AppPreferences.getInstance().getInt(5, "ApplicationSettings.pinMaxRetries");
	}

	/**
	 * Unlock path for a key obtained elsewhere. The storage PinManager singleton is notified first
	 * and skipped in the loop, so it gets onPinUnlocked once even if it is also registered as a
	 * listener.
	 */
	public final void acceptDerivedKey(byte[] key) {
		if (settings.getWrongPinRetries() != 0) {
			settings.setWrongPinRetries(0);
		}
		unlocked = true;
		startPinCache();
		derivedKey = key;
		app.storage.PinManager.getInstance().onPinUnlocked();
		for (ContactChangeListener listener : listeners) {
			if (!(listener instanceof app.storage.PinManager)) {
				listener.onPinUnlocked();
			}
		}
	}

	/**
	 * Needs a non-blank param7 value, which storePin, clearPinParam and clearPinData blank, plus a
	 * zero result from canAuthenticate for the requested authenticator set.
	 */
	public final boolean canUseBiometric(Context context) {
		boolean hasStoredPin = !settings.isBlank(AppPreferences.getInstance().getString("ApplicationSettings.param7", ""));
		return hasStoredPin && BiometricManager.from(context).canAuthenticate(15) == 0;
	}

	/**
	 * Hash-only comparison with no side effects; unlike checkPin it ignores param4 and never
	 * re-saves.
	 */
	public final boolean comparePin(String pin) throws ProtocolException {
		byte[] attempt = CryptoManager.getInstance().hashPin(pin);
		byte[] stored = Hex.decode(settings.getPinKey());
		return Arrays.equals(attempt, stored);
	}

	/**
	 * A wait of -1 means no lockout and a positive wait means still locked out. Any other value,
	 * such as 0 once the countdown has run out, triggers applyLockout, which stores -1 and resets
	 * retries, so the next call returns false at once.
	 */
	public final boolean isWaiting() {
		if (getWaitSeconds() == -1) {
			return false;
		}
		if (getWaitSeconds() > 0) {
			return true;
		}
		applyLockout();
		return false;
	}

	/**
	 * While a call is busy, CallInfo reports it as not received and answerCallsWithPin is off, the
	 * app counts as unlocked whatever the flag says; otherwise the flag decides.
	 */
	public final boolean isUnlocked() {
		if (PushManager.callManager.isBusy() && !CallInfo.getInstance().isReceived() && !AppPreferences.getInstance().getBoolean("ApplicationSettings.answerCallsWithPin", false))
		{
			return true;
		}
		return unlocked;
	}

	/**
	 * Two stored formats. When param4 is empty the stored pinKey is compared with the derived key,
	 * and a match is rewritten by savePin as a hash with a fresh salt, which also unlocks and
	 * notifies listeners. Otherwise the hashed PIN is compared with no side effects.
	 */
	public final boolean checkPin(String pin) throws ProtocolException, KeyException {
		if ("".equals(settings.getParam4())) {
			byte[] derived = CryptoManager.getInstance().deriveKey(pin);
			byte[] stored = Hex.decode(settings.getPinKey());
			if (Arrays.equals(derived, stored)) {
				savePin(pin, true);
				return true;
			}
			return false;
		}
		byte[] hashed = CryptoManager.getInstance().hashPin(pin);
		byte[] stored = Hex.decode(settings.getPinKey());
		return Arrays.equals(hashed, stored);
	}

	/**
	 * Resumes the countdown while a positive wait is still stored; startLockCountdown then
	 * overwrites the wait with the configured lock time.
	 */
	public final void applyLockoutIfNeeded() {
	        if (settings.getPinLockWaitSeconds() > 0) {
	            startLockCountdown();
	        }
	}

	/**
	 * Full unlock attempt with retry accounting. A failed primary check falls back to the hash in
	 * pinKey2; a match unlocks through acceptDerivedKey, a miss grows the retry count and starts
	 * the lockout at the maximum.
	 */
	public final boolean tryPinWithFallback(String pin) throws ProtocolException, KeyException {
		boolean match = checkPin(pin);
		if (!match) {
			String fallbackKey = AppPreferences.getInstance().getString("ApplicationSettings.pinKey2", "");
			if (!"".equals(fallbackKey)) {
				byte[] fallbackHash = CryptoManager.getInstance().hashPin(pin);
				byte[] fallbackStored = Hex.decode(AppPreferences.getInstance().getString("ApplicationSettings.pinKey2", ""));
				if (Arrays.equals(fallbackHash, fallbackStored)) {
					// Secondary PIN matched: swap the stored keys and restart the main screen
					String currentKey = settings.getPinKey();
					// The previous primary hash is copied to pinKey2 before savePin overwrites
					// pinKey, and newSalt is false so the current salt is kept.
					AppPreferences.getInstance().put(currentKey, "ApplicationSettings.pinKey2");
					derivedKey = CryptoManager.getInstance().deriveKey(pin);
					savePin(pin, false);
					HistoryCache.getInstance().clearPending();
					ThumbnailCache.getInstance().cleanupAllFiles();
					Intent intent = new Intent();
					intent.setClass(PrivateDroidApplication.getContext(), MainActivity.class);
					intent.setFlags(0x10008000);
					intent.putExtra("TAB_INDEX", 0);
					PrivateDroidApplication.getContext().startActivity(intent);
					match = true;
				}
			}
		}
		// acceptDerivedKey derives the key again and sends onPinUnlocked; in the fallback case
		// savePin has already sent onPinSaved.
		if (match) {
			acceptDerivedKey(CryptoManager.getInstance().deriveKey(pin));
			return true;
		}
		// With the default maximum of 5, four earlier failures make the count 5, which meets the
		// limit and starts the countdown; unlocked is cleared either way.
		int attempts = settings.getWrongPinRetries();
		settings.setWrongPinRetries(attempts + 1);
		unlocked = false;
		int currentAttempts = settings.getWrongPinRetries();
		if (currentAttempts >= getMaxRetries()) {
			startLockCountdown();
		}
		return false;
	}

	/**
	 * Same unlock steps as acceptDerivedKey with the key derived from the PIN, but a wrong PIN
	 * only clears the flag and is not counted as a retry.
	 */
	public final boolean verifyPinAndUnlock(String pin) throws ProtocolException, KeyException {
		if (checkPin(pin)) {
			if (settings.getWrongPinRetries() != 0) {
				settings.setWrongPinRetries(0);
			}
			unlocked = true;
			startPinCache();
			derivedKey = CryptoManager.getInstance().deriveKey(pin);
			app.storage.PinManager.getInstance().onPinUnlocked();
			for (ContactChangeListener listener : listeners) {
				if (!(listener instanceof app.storage.PinManager)) {
					listener.onPinUnlocked();
				}
			}
			return true;
		}
		unlocked = false;
		return false;
	}

	/**
	 * Ends a lockout: -1 is the value isWaiting treats as no lockout, the retry count restarts at
	 * 0 and the advanced call button is enabled again.
	 */
	public final synchronized void applyLockout() {
		AppPreferences.getInstance().put(-1L, "ApplicationSettings.pinLockWaitSeconds");
		setRetryCount(0);
		CallProgressNotifier.getInstance().enableAdvancedCallButton();
	}

	/**
	 * Blanks the salt, both hashes and param7, resets retries, notifies listeners before dropping
	 * derivedKey, then resets notifications and clears unread events; the unlocked flag itself is
	 * not changed.
	 */
	public final void clearPinData() {
		AppPreferences.getInstance().put("", "ApplicationSettings.pinSalt");
		AppPreferences.getInstance().put("", "ApplicationSettings.pinKey");
		AppPreferences.getInstance().put("", "ApplicationSettings.pinKey2");
		clearPinParam();
		settings.setWrongPinRetries(0);
		for (ContactChangeListener listener : listeners) {
			listener.onPinCleared();
		}
		derivedKey = null;
		AppPreferences.getInstance().put(Boolean.TRUE, "MessagingSettings.messageExpiration");
		NotificationHelper helper = NotificationHelper.getInstance();
		helper.cancelCallNotification();
		helper.clearMessageNotifications();
		helper.showSipNotification(PushManager.getInstance().getSipConnector().isConnected());
		helper.cancelMissedCallNotifications();
		UnreadEventsStore.getInstance().clearAll();
	}

	/**
	 * Restarts the cache timer only for a set PIN that is unlocked and outside a lockout;
	 * isWaiting may itself end an expired lockout here.
	 */
	public final void refreshPinCache() {
		if (isPinSet() && isUnlocked() && !isWaiting()) {
			startPinCache();
		}
	}

	/**
	 * Stores a new primary hash and unlocks. With newSalt a 32-byte random salt is written first,
	 * before the PIN is hashed and the key derived. Listeners get onPinSaved after derivedKey is
	 * set, then message expiration is reapplied from the stored string, whose default is the text
	 * "null", and notifications and unread events are reset.
	 */
	public final void savePin(String pin, boolean newSalt) throws ProtocolException, KeyException {
		if (newSalt) {
			byte[] salt = AndroidPlatform.getInstance().getRandomGenerator().getBytes(32);
			String saltHex = Hex.encode(salt);
			AppPreferences.getInstance().put(saltHex, "ApplicationSettings.pinSalt");
		}
		byte[] pinHash = CryptoManager.getInstance().hashPin(pin);
		String pinHex = Hex.encode(pinHash);
		AppPreferences.getInstance().put(pinHex, "ApplicationSettings.pinKey");
		settings.setWrongPinRetries(0);
		unlocked = true;
		startPinCache();
		derivedKey = CryptoManager.getInstance().deriveKey(pin);
		for (ContactChangeListener listener : listeners) {
			listener.onPinSaved(pin);
		}
		ConfigStore config = AppPreferences.getInstance().getSettingsManager().getConfigStore();
		String currentPinExp = AppPreferences.getInstance().getString("MessagingSettings.messageExpirationString", "null");
		config.applyMessageExpiration(currentPinExp);
		NotificationHelper helper = NotificationHelper.getInstance();
		helper.cancelCallNotification();
		helper.clearMessageNotifications();
		helper.showSipNotification(PushManager.getInstance().getSipConnector().isConnected());
		helper.cancelMissedCallNotifications();
		UnreadEventsStore.getInstance().clearAll();
	}

	/**
	 * Writes only the pinKey2 hash; it does not unlock, touch retries or notify listeners.
	 */
	public final void saveSecondaryPin(String pin) throws ProtocolException {
		byte[] pinHash = CryptoManager.getInstance().hashPin(pin);
		String pinHex = Hex.encode(pinHash);
		AppPreferences.getInstance().put(pinHex, "ApplicationSettings.pinKey2");
	}

	/**
	 * Clears the flag only; the cache alarm and derivedKey stay as they are.
	 */
	public final void disablePin() {
		unlocked = false;
	}

	public final void setLabel(String newLabel) {
		label = newLabel;
	}

	public final void setTag(String newTag) {
		tag = newTag;
	}

	public final void setRetryCount(int count) {
		settings.setWrongPinRetries(count);
	}

	public final void restartPinCache() {
		startPinCache();
	}

	/**
	 * Null before any unlock and after clearPinData.
	 */
	public final byte[] getDerivedKey() {
		return derivedKey;
	}

	/**
	 * -1 means no lockout; see isWaiting.
	 */
	public final int getWaitSeconds() {
		return settings.getPinLockWaitSeconds();
	}

	public final String getLabel() {
		return label;
	}

	public final String getTag() {
		return tag;
	}

	public final int getRetryCount() {
		return settings.getWrongPinRetries();
	}

	/**
	 * True when the settings helper does not find the stored primary hash blank.
	 */
	public final boolean isPinSet() {
		return !settings.isBlank(settings.getPinKey());
	}
}
