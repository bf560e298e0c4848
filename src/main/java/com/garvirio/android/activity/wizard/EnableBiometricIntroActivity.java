/*
 * Offers to turn on biometric login. onCreate reads a stored PIN tag from PinManager and registers
 * two result launchers, one for the biometric flow and one for PIN confirmation. Both launchers go
 * to the continue button's listener. The static helpers take the activity as an argument and reach
 * into its private fields. launchBiometricSetup authenticates with a known PIN, or first asks for
 * the old PIN when none is known. handlePinResult stores a returned PIN and clicks continue again,
 * and continueOnResult does the same after a qualifying biometric result.
 */
package com.garvirio.android.activity.wizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.util.concurrent.Executor;

import app.context.AppPreferences;
import app.crash.SipSettingsHelper;
import app.listeners.BiometricUtils;
import app.listeners.DialogClickDispatcher;
import app.listeners.NavigationClickListener;
import app.results.ActivityResultDispatcher;
import app.wizard.callbacks.ActivityResultObserver;
import app.wizard.callbacks.BiometricCardClickListener;
import com.garvirio.android.activity.BaseFragmentActivity;
import com.garvirio.beta.R;
import pin.PinManager;

public class EnableBiometricIntroActivity extends BaseFragmentActivity {
    public static final int initialFlag = 0;

	private Button skipButton;
	private Button continueButton;
	/**
	 * Holds the PIN passed to biometric authentication. If SipSettingsHelper.isBlank reports it
	 * blank, launchBiometricSetup asks for the old PIN instead.
	 */
	private String enteredPin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.enable_biometric_intro);
		setHeaderTitle(R.string.BIOMETRIC_AUTHENTICATION_INTRO_HEADER);

		skipButton = (Button) findViewById(R.id.enable_biometric_skip);
		continueButton = (Button) findViewById(R.id.enable_biometric_continue);
		enteredPin = PinManager.getInstance().getTag();

		skipButton.setOnClickListener(new NavigationClickListener(this, 3));

		// Both launchers are registered inside onCreate, before the activity is started.
		// registerForActivityResult requires this and throws if called after the STARTED state.
		final ActivityResultLauncher<Intent> biometricLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultDispatcher(this, 1));
		final ActivityResultLauncher<Intent> pinLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultObserver(this));

		continueButton.setOnClickListener(new BiometricCardClickListener(this, pinLauncher, biometricLauncher, 0));

		// The new-feature flag is cleared as soon as this screen opens, so merely reaching it
		// consumes the flag.
		if (AppPreferences.getInstance().getSettingsManager().getSipSettings().showNewFeatureBiometric()){
			AppPreferences.getInstance().getSettingsManager().getSipSettings().setShowNewFeatureBiometric(false);
		}
	}

	/**
	 * Dismisses the dialog first, then fires the skip button's listener, so the result is the same
	 * as a manual tap on skip.
	 */
	public static void dismissAndSkip(EnableBiometricIntroActivity enableBiometricIntroActivity, AlertDialog dialog) {
		dialog.dismiss();
		enableBiometricIntroActivity.skipButton.callOnClick();
	}

	public static void continueOnResult(EnableBiometricIntroActivity enableBiometricIntroActivity, ActivityResult result) {

		// The accepted result code depends on the platform, since && binds tighter than || here.
		// On API 30 and above the code must be 3. On API 28–29 it must be 1. Below API 28 nothing
		// happens. For example, API 29 with code 3 does nothing, while API 29 with code 1 clicks
		// continue.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && result.getResultCode() == 3
		|| Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && Build.VERSION.SDK_INT< Build.VERSION_CODES.R && result.getResultCode() == 1) {
			enableBiometricIntroActivity.continueButton.callOnClick();
		}
	}

	public static void handlePinResult(EnableBiometricIntroActivity enableBiometricIntroActivity, ActivityResult result) {
		// Any other result code is ignored, and the user stays on this screen.
		if (result.getResultCode() == Activity.RESULT_OK) {
			Intent data = result.getData();

			if (data != null) {
				// The "pin" extra replaces enteredPin, and continue is clicked again so the flow
				// retries with that value.
				enableBiometricIntroActivity.enteredPin = data.getStringExtra("pin");
				enableBiometricIntroActivity.continueButton.callOnClick();
			} else {
				// An OK result that carries no data shows a non-cancelable error dialog. Its
				// confirm button goes to DialogClickDispatcher with code 1.
				AlertDialog.Builder builder = new AlertDialog.Builder(enableBiometricIntroActivity);
				LayoutInflater inflater = enableBiometricIntroActivity.getLayoutInflater();
				View dialogLayout = inflater.inflate(R.layout.generic_alert_layout, null);
				builder.setView(dialogLayout);
				builder.setCancelable(false);
				final Dialog dialog = builder.create();

				TextView alertTitleView = dialogLayout.findViewById(R.id.alert_title);
				alertTitleView.setText(R.string.QTN_WARNING_DIALOG_TITLE);
				TextView alertTextView = dialogLayout.findViewById(R.id.alert_text);
				alertTextView.setText(R.string.ERROR_ENABLING_BIOMETRIC);
				Button confirmButton = dialogLayout.findViewById(R.id.alert_confirm_btn);
				confirmButton.setOnClickListener(new DialogClickDispatcher(1, enableBiometricIntroActivity, dialog));

				// Both calls make the window background transparent, so only the custom layout is
				// visible.
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
				dialog.show();
			}
		}
	}

	public static void launchBiometricSetup(EnableBiometricIntroActivity activity, ActivityResultLauncher<Intent> biometricLauncher, ActivityResultLauncher<Intent> pinLauncher) {

		// With a known PIN, authentication runs on the main executor, so its callbacks arrive on
		// the UI thread. Otherwise ConfirmOldPinActivity is opened with fromBiometric set, and its
		// result goes to pinLauncher's ActivityResultObserver.
		if (!SipSettingsHelper.isBlank(activity.enteredPin)) {
			Executor executor = ContextCompat.getMainExecutor(activity);
			BiometricUtils.authenticate(activity, executor, activity.enteredPin, biometricLauncher);
		} else {
			Intent intent = new Intent(activity, ConfirmOldPinActivity.class);
			intent.putExtra("fromBiometric", true);
			pinLauncher.launch(intent);
		}
	}

	@Override
	public boolean shouldResetIdleTimer() {
		return false;
	}
}
