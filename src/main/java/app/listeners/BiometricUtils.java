/*
 * Provides biometric unlock backed by an AES key kept in the Android Keystore under the alias
 * BiometricKey. authenticate enrols: it checks for strong biometrics, creates the key and opens an
 * encrypting prompt. On success it encrypts key bytes derived from the given PIN and stores them
 * hex-encoded in preferences, with the cipher IV saved alongside. start later opens a decrypting
 * prompt that reads that IV and ciphertext back and hands the recovered bytes to PinManager. Both
 * paths share the static prompt field, which cancel stops and clears.
 */
package app.listeners;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import com.garvirio.android.activity.DialogClickListener;
import com.garvirio.android.activity.SplashScreenActivity;
import com.garvirio.beta.R;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.apache.commons.ssl.util.Hex;

import app.log.Log2;
import com.garvirio.android.activity.BaseFragmentActivity;
import app.context.AppPreferences;
import pin.CryptoManager;
import pin.PinManager;

public final class BiometricUtils {
	/**
	 * Holds the most recent prompt created by start or authenticate; a new call replaces it, and
	 * cancel acts only on this latest one.
	 */
	private static BiometricPrompt prompt;

	/**
	 * Builds the cipher in decrypt mode from the saved IV before the prompt opens, so the
	 * authenticated cipher can decrypt the ciphertext stored under param7. It depends on an
	 * earlier successful authenticate; if key or cipher setup throws, no prompt is shown.
	 */
	public static void start(FragmentActivity activity, Executor executor) {
		prompt = new BiometricPrompt(activity, executor, new BiometricPrompt.AuthenticationCallback() {
			public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
				try {
					// This is the cipher passed in the CryptoObject, now unlocked by the biometric
					// match; the key requires user authentication, so it cannot be used before
					// this point.
					BiometricPrompt.CryptoObject b = result.getCryptoObject();
					Cipher cipher = b.getCipher();
					AppPreferences.getInstance().getSettingsManager().getSipSettings().getClass();
					String p = AppPreferences.getInstance().getString("ApplicationSettings.param7", "");
					// param7 holds the hex ciphertext written by authenticate's success callback.
					byte[] p_dec = Hex.decode(p);
					byte[] k = cipher.doFinal(p_dec);
					PinManager.getInstance().acceptDerivedKey(k);
					Log2.logAt(Log2.infoLevel, "BiometricUtils - valid biometric, close");
					// -1 is Activity.RESULT_OK, which tells the caller the unlock succeeded.
					activity.setResult(-1);
					activity.finish();
				} catch (Exception whatever) {
					Toast.makeText(activity.getApplicationContext(), R.string.ERROR_BIOMETRIC_AUTHENTICATION, 0).show();
					return;
				}
			}

			// Failed matches and errors take no action here, including a tap on the PIN negative
			// button, so the activity is left as it is.
			public void onAuthenticationFailed() {}

			public void onAuthenticationError(int errorCode, CharSequence errString) {}
		});
		BiometricPrompt.PromptInfo.Builder b = new BiometricPrompt.PromptInfo.Builder();
		b.setTitle(activity.getString(R.string.BIOMETRIC_DIALOG_TITLE));
		b.setNegativeButtonText(activity.getString(R.string.BIOMETRIC_DIALOG_USE_PIN));
		if (Build.VERSION.SDK_INT >= 29) {
			b.setSubtitle(activity.getString(R.string.BIOMETRIC_DIALOG_SUBTITLE));
		}
		BiometricPrompt.PromptInfo info = b.build();
		try {
			Cipher c = createCipher(Cipher.DECRYPT_MODE);
			BiometricPrompt.CryptoObject crypto = new BiometricPrompt.CryptoObject(c);
			prompt.authenticate(info, crypto);
		} catch (Exception ex) {
			if (ex instanceof KeyPermanentlyInvalidatedException) {
				PinManager.getInstance().clearPinParam();
			}
		}
	}

	/**
	 * Stops any prompt in progress and drops the reference, so a second call does nothing.
	 */
	public static void cancel() {
		if (prompt != null) {
			prompt.cancelAuthentication();
			prompt = null;
		}
	}

	/**
	 * Enrols biometric unlock for PIN p. Only BIOMETRIC_SUCCESS continues. The listed error codes
	 * show an error dialog, and none-enrolled shows a two-button dialog whose confirm button gets
	 * the result launcher. Any unlisted code leaves ok false and returns with no message.
	 */
	public static void authenticate(FragmentActivity activity, Executor executor, String p, ActivityResultLauncher<Intent> result) {
		boolean ok = false;
		int authenticators = BiometricManager.Authenticators.BIOMETRIC_STRONG;
		int code = BiometricManager.from(activity).canAuthenticate(authenticators);
		switch (code) {
		case BiometricManager.BIOMETRIC_SUCCESS:
			Log2.logAt(Log2.infoLevel, "BiometricUtils - success! app can authenticate using biometrics");
			ok = true;
			break;
		case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
			Log2.logAt(Log2.infoLevel, "BiometricUtils - no biometric features available on this device");
			foc(activity, R.string.ERROR_NO_BIOMETRIC_HARDWARE_FOUND);
			break;
		case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
			Log2.logAt(Log2.infoLevel, "BiometricUtils - biometric features are currently unavailable");
			foc(activity, R.string.ERROR_NO_BIOMETRIC_HARDWARE_AVAILABLE);
			break;
		case BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED:
			Log2.logAt(Log2.infoLevel, "BiometricUtils - security update required");
			foc(activity, R.string.ERROR_SECURITY_UPDATE_REQUIRED);
			break;
		case BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED:
			Log2.logAt(Log2.infoLevel, "BiometricUtils - android version doesn't support biometrics");
			foc(activity, R.string.ERROR_OLD_ANDROID_VERSION);
			break;
		case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
			Log2.logAt(Log2.infoLevel, "BiometricUtils - no biometric features currently enrolled");
			showNoBiometricsEnrolledDialog(activity, result);
			return;
		case BiometricManager.BIOMETRIC_STATUS_UNKNOWN:
			Log2.logAt(Log2.infoLevel, "BiometricUtils - biometric features generic error");
			foc(activity, R.string.GENERIC_ERROR);
			break;
		}
		if (!ok) {
			return;
		}
		// On success, p is turned into key bytes by CryptoManager, encrypted with the keystore
		// cipher and stored hex-encoded under param7 for start to decrypt later. The splash screen
		// is then launched and this activity finishes.
		prompt = new BiometricPrompt(activity, executor, new BiometricPrompt.AuthenticationCallback() {
			public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
				try {
					byte[] p_enc = CryptoManager.getInstance().deriveKey(p);
					Cipher cipher = result.getCryptoObject().getCipher();
					byte[] p_dec = cipher.doFinal(p_enc);
					AppPreferences.getInstance().getSettingsManager().getSipSettings().getClass();
					AppPreferences.getInstance().put(Hex.encode(p_dec), "ApplicationSettings.param7");
					activity.startActivity(BaseFragmentActivity.createIntent(activity, SplashScreenActivity.class));
					activity.finish();
				} catch (Exception ex) {
					Toast.makeText(activity.getApplicationContext(), R.string.ERROR_BIOMETRIC_AUTHENTICATION, 0).show();
					return;
				}
			}

			public void onAuthenticationFailed() {}

			public void onAuthenticationError(int errorCode, CharSequence errString) {}
		});
		BiometricPrompt.PromptInfo.Builder b = new BiometricPrompt.PromptInfo.Builder();
		b.setTitle(activity.getString(R.string.BIOMETRIC_DIALOG_ENABLING_BIOMETRIC));
		b.setNegativeButtonText(activity.getString(R.string.QTN_CANCEL));
		// Restricts the prompt to BIOMETRIC_STRONG, the same class checked by canAuthenticate
		// above.
		b.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG);
		if (Build.VERSION.SDK_INT >= 29) {
			b.setSubtitle(activity.getString(R.string.BIOMETRIC_DIALOG_SUBTITLE));
		}
		BiometricPrompt.PromptInfo info = b.build();
		// createKey generates the alias again, replacing any earlier key, so older ciphertext no
		// longer decrypts. The encrypt-mode cipher then saves a fresh IV. Exceptions are swallowed
		// and no prompt appears.
		try {
			createKey();
			Cipher c = createCipher(Cipher.ENCRYPT_MODE);
			BiometricPrompt.CryptoObject crypto = new BiometricPrompt.CryptoObject(c);
			prompt.authenticate(info, crypto);
		} catch (Exception ex) {
		}
	}

	/**
	 * Generates an AES key in the Android Keystore for CBC with PKCS7 padding that can only be
	 * used after user authentication. On API 24 and above, new biometric enrolment permanently
	 * invalidates it, which start handles through KeyPermanentlyInvalidatedException.
	 */
	private static void createKey()
			throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		String KEY_NAME = "BiometricKey";
		int purposes = KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT;
		KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(KEY_NAME, purposes);
		builder.setBlockModes("CBC");
		builder.setEncryptionPaddings("PKCS7Padding");
		builder.setUserAuthenticationRequired(true);
		if (Build.VERSION.SDK_INT >= 24) {
			builder.setInvalidatedByBiometricEnrollment(true);
		}
		KeyGenParameterSpec keySpec = builder.build();
		String keyAlgorithm = KeyProperties.KEY_ALGORITHM_AES;
		KeyGenerator keyGenerator = KeyGenerator.getInstance(keyAlgorithm, "AndroidKeyStore");
		keyGenerator.init(keySpec);
		keyGenerator.generateKey();
	}

	/**
	 * Returns true for success and for the explained cases (none enrolled, security update
	 * required, unsupported, hardware unavailable), which authenticate reports to the user. No
	 * hardware, unknown status and any other code return false.
	 */
	public static boolean canAuthenticate(Context ctx) {
		int authenticators = BiometricManager.Authenticators.BIOMETRIC_STRONG;
		int code = BiometricManager.from(ctx).canAuthenticate(authenticators);
		switch (code) {
		case BiometricManager.BIOMETRIC_SUCCESS:
		case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
		case BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED:
		case BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED:
		case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
			return true;
		}
		return false;
	}

	/**
	 * Loads BiometricKey and builds an AES/CBC/PKCS7Padding cipher. In encrypt mode the provider
	 * picks a fresh IV, saved in Base64 as biometricIV. In decrypt mode that saved IV is read
	 * back, so the IV from the last encryption must pair with the ciphertext in param7.
	 */
	private static Cipher createCipher(int mode) throws CertificateException,
			NoSuchAlgorithmException,
			IOException,
			KeyStoreException,
			UnrecoverableKeyException,
			NoSuchPaddingException,
			InvalidKeyException,
			InvalidAlgorithmParameterException {
		String KEY_NAME = "BiometricKey";
		String keystoreType = "AndroidKeyStore";
		KeyStore keystore = KeyStore.getInstance(keystoreType);
		// The AndroidKeyStore type must be loaded before use and takes no input stream, hence
		// null.
		keystore.load(null);
		SecretKey secretKey = (SecretKey) keystore.getKey(KEY_NAME, null);
		String cipherTransformation = "AES/CBC/PKCS7Padding";
		Cipher cipher = Cipher.getInstance(cipherTransformation);
		if (mode == Cipher.ENCRYPT_MODE) {
			cipher.init(mode, secretKey);
			AppPreferences.getInstance().getSettingsManager().getSipSettings().getClass();
			AppPreferences.getInstance().put(Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP), "ApplicationSettings.biometricIV");
		} else {
			AppPreferences.getInstance().getSettingsManager().getSipSettings().getClass();
			String iv = AppPreferences.getInstance().getString("ApplicationSettings.biometricIV", "");
			byte[] ivb = Base64.decode(iv, Base64.NO_WRAP);
			IvParameterSpec ivSpec = new IvParameterSpec(ivb);
			cipher.init(mode, secretKey, ivSpec);
		}
		return cipher;
	}

	/**
	 * Shows a non-cancelable two-button dialog. Confirm passes the dialog and launcher to
	 * DialogClickListener; abort only dismisses it, through CallProgressClickListener kind 0.
	 */
	private static void showNoBiometricsEnrolledDialog(Activity activity, ActivityResultLauncher<Intent> result) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
		LayoutInflater inflater = activity.getLayoutInflater();
		int layoutId = R.layout.generic_alert_layout_2_buttons;
		View dialogView = inflater.inflate(layoutId, null);
		dialogBuilder.setView(dialogView);
		dialogBuilder.setCancelable(false);
		AlertDialog alertDialog = dialogBuilder.create();
		int alertTitleId = R.id.alert_title;
		TextView alertTitle = (TextView) dialogView.findViewById(alertTitleId);
		int titleId = R.string.NO_BIOMETRICS_ENROLLED_TITLE;
		alertTitle.setText(titleId);
		int alertTextId = R.id.alert_text;
		TextView alertText = (TextView) dialogView.findViewById(alertTextId);
		int textId = R.string.NO_BIOMETRICS_ENROLLED_BODY;
		alertText.setText(textId);
		int alertOkBtnId = R.id.alert_confirm_btn;
		Button alertOkBtn = (Button) dialogView.findViewById(alertOkBtnId);
		DialogClickListener listener = new DialogClickListener(alertDialog, result);
		alertOkBtn.setOnClickListener(listener);
		int alertAbortBtnId = R.id.alert_abort_btn;
		Button alertAbortBtn = (Button) dialogView.findViewById(alertAbortBtnId);
		CallProgressClickListener abortListener = new CallProgressClickListener(alertDialog, 0);
		alertAbortBtn.setOnClickListener(abortListener);
		Window window = alertDialog.getWindow();
		// Both calls clear the window background, so only the inflated layout's own background
		// shows.
		ColorDrawable cd = new ColorDrawable(0);
		window.setBackgroundDrawable(cd);
		window.setBackgroundDrawableResource(android.R.color.transparent);
		alertDialog.show();
	}

	// shows an error dialog that is dismissed on confirm
	private static void foc(Activity activity, int message) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
		LayoutInflater inflater = activity.getLayoutInflater();
		int layoutId = R.layout.generic_alert_layout;
		View dialogView = inflater.inflate(layoutId, null);
		dialogBuilder.setView(dialogView);
		dialogBuilder.setCancelable(false);
		AlertDialog alertDialog = dialogBuilder.create();
		int alertTitleId = R.id.alert_title;
		TextView alertTitle = (TextView) dialogView.findViewById(alertTitleId);
		int titleId = R.string.ERROR_DIALOG_TITLE;
		alertTitle.setText(titleId);
		int alertTextId = R.id.alert_text;
		TextView alertText = (TextView) dialogView.findViewById(alertTextId);
		alertText.setText(message);
		int alertConfirmBtnId = R.id.alert_confirm_btn;
		Button alertConfirmBtn = (Button) dialogView.findViewById(alertConfirmBtnId);
		// Kind 0 only dismisses the dialog.
		DialogDismissListener dismissListener = new DialogDismissListener(alertDialog, 0);
		alertConfirmBtn.setOnClickListener(dismissListener);
		Window window = alertDialog.getWindow();
		ColorDrawable cd = new ColorDrawable(0);
		window.setBackgroundDrawable(cd);
		window.setBackgroundDrawableResource(android.R.color.transparent);
		alertDialog.show();
	}
}
