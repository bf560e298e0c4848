/*
 * Locks the app behind a PIN: a text watcher checks the entered digits with PinManager once they
 * reach the configured PIN length, and a match finishes the screen with RESULT_OK. A correct
 * 4-digit PIN is then disabled and replaced through InsertNewPinActivity, while other lengths may
 * open ForgotPinActivity to set up recovery. Wrong PINs update a retry counter or, once the
 * manager is waiting, switch to AppLockedActivity. Biometric unlock starts on API 23 and later
 * when allowed. A recovery key, typed or scanned as a QR code, can be decrypted into the PIN to
 * unlock and reset it, and every finish also updates the push manager's start date.
 */
package com.garvirio.android.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.callstate.CallStateMachine;
import app.context.AppPreferences;
import app.context.PushManager;
import app.core.AesDecryptor;
import app.crash.SipSettingsHelper;
import app.config.SipAccountSettings;
import app.log.Log2;
import app.listeners.BiometricUtils;
import app.listeners.DialpadBinder;
import app.listeners.PreferenceDialogClickListener;
import pin.PinManager;

import com.google.android.material.textfield.TextInputEditText;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.garvirio.android.activity.wizard.InsertNewPinActivity;
import com.garvirio.beta.R;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.Executor;
import java.util.logging.Level;

public class InsertPinActivity extends BaseFragmentActivity {

    public static final int REQUEST_NONE = 0;

    TextView forgotPinView;

    TextView failedTryView;
    TextView pinTextField;

    /**
     * Clears the field so the next entry starts from empty, and fills the retry message with the
     * current and maximum retry counts; for example, 2 and 5 go into the two format slots in that
     * order.
     */
    private void updateTryCounter() {
        pinTextField.setText("");

        String waitMessage;
        waitMessage = String.format(getString(R.string.PIN_INSERT_PIN_FAILED_TRY_COUNTER),
                PinManager.getInstance().getRetryCount(), PinManager.getInstance().getMaxRetries());
        failedTryView.setText(waitMessage);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log2.logAt(Log2.infoLevel, "InsertPin()");

        this.setContentView(R.layout.insert_pin);

        CallStateMachine callStateMachine = PushManager.callManager;

        // During a ringing or connecting call, the header shows the incoming-call label instead of
        // the PIN header.
        if (callStateMachine.isCurrent(callStateMachine.ringingState)
                || callStateMachine.isCurrent(callStateMachine.connectingState)) {
            setHeaderTitle(R.string.DROID_INCOMING_CALL_LABEL);
        } else {
            setHeaderTitle(R.string.PIN_INSERT_PIN_HEADER);
        }
        pinTextField = (TextView) findViewById(R.id.pin_text_field);
        forgotPinView = (TextView) findViewById(R.id.insert_pin_forgot_pin);
        failedTryView = (TextView) findViewById(R.id.insert_pin_failed_try);
        pinTextField.addTextChangedListener(new InsertPinTextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit re-reads the whole field instead of using the Editable passed in.
                String toInsert = pinTextField.getText().toString();

                int pinSize = SipSettingsHelper.getPinLength();
                // Comparison happens only when the length exactly equals the configured length;
                // for a length of 6, entries of 1 to 5 digits just wait.
                if (toInsert.length() == pinSize) {
                    try{
                        // Any exception thrown while checking lands in the catch below, which
                        // shows an error dialog.
                        if (PinManager.getInstance().tryPinWithFallback(toInsert)) {

                            //here if pin go pass
                            if (pinSize == 4){
                                Log2.logAt(Log2.infoLevel, "InsertPin - valid pin, close");
                                setResult(InsertPinActivity.RESULT_OK);
                                finish();

                                PinManager.getInstance().disablePin();
                                startActivity(BaseFragmentActivity.createIntent(InsertPinActivity.this, InsertNewPinActivity.class));

                            }else{
                                finishWithValidPin(InsertPinActivity.this, toInsert);
                            }
                            setResult(InsertPinActivity.RESULT_OK);
                            finish();

                        } else {
                            Log2.logAt(Log2.infoLevel, "InsertPin - invalid pin");

                            Toast toast = Toast.makeText(InsertPinActivity.this, R.string.PIN_WRONG_PIN,
                                    Toast.LENGTH_LONG);
                            toast.show();

                            // When the manager reports waiting, the screen is replaced by
                            // AppLockedActivity and the caller gets RESULT_CANCELED.
                            if (PinManager.getInstance().isWaiting()) // app is locked
                            {
                                Log2.logAt(Log2.infoLevel,
                                        "InsertPin - invalid pin - go to locked state");

                                Intent i = BaseFragmentActivity.createIntent(InsertPinActivity.this,
                                        AppLockedActivity.class);
                                startActivity(i);
                                setResult(RESULT_CANCELED);
                                finish();
                            } else {
                                updateTryCounter();
                            }
                        }
                    } catch (Exception e) {
                        Log2.logError("Unable to unlock app", e);

                        // The message is the generic error text plus the exception class name.
                        // Here `this` is the watcher, not the activity, and is what
                        // DialogButtonListener receives.
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(InsertPinActivity.this,
                                R.style.DefaultAlertDialogTheme);
                        alertDialog.setMessage(getString(R.string.PIN_GENERIC_ERROR) + " "
                                + e.getClass().toString());
                        alertDialog.setPositiveButton(R.string.QTN_OK,
                                new DialogButtonListener(this, 0)).setCancelable(false);
                        alertDialog.show();
                        updateTryCounter();
                    }
                    // else keep waiting for a pin with the right number of
                    // digits
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        forgotPinView.setOnClickListener(new PreferenceDialogClickListener(this, 2));

        String userRndString = AppPreferences.getInstance().getString("ApplicationSettings.PinRecoveryRandomString", "");
        // The forgot-PIN link is hidden when no recovery random string is stored, since
        // checkRecoveryKey combines that string with the user name.
        if (TextUtils.isEmpty(userRndString))
            forgotPinView.setVisibility(View.GONE);
        updateTryCounter();

        // Stays null unless on API 23+ with biometrics usable; DialpadBinder receives it either
        // way.
        Executor executor = null;
        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.M) {
            if (PinManager.getInstance().canUseBiometric(getApplicationContext())) {
                executor = ContextCompat.getMainExecutor(this);
                BiometricUtils.start(this, executor);
            }
        }

        DialpadBinder.setupDialpad(this, pinTextField, executor);

        // A 4-digit PIN length shows a warning with a no-op OK button, and the watcher then forces
        // the change on the next correct entry.
        if (SipSettingsHelper.getPinLength() == 4) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.DefaultAlertDialogTheme);
            alertDialog.setTitle(R.string.QTN_WARNING_DIALOG_TITLE);
            alertDialog.setMessage(R.string.PIN_FORCED_CHANGE_DIALOG);
            alertDialog.setPositiveButton(R.string.QTN_OK, null).setCancelable(false);
            alertDialog.show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels any running biometric prompt; onResume starts it again.
        BiometricUtils.cancel();
    }

    /**
     * Sets RESULT_OK. If no recovery random string is stored yet, it opens ForgotPinActivity with
     * the accepted PIN in the "pin" extra before finishing.
     */
    static void finishWithValidPin(InsertPinActivity insertPinActivity, String pin) {
        Log2.logAt(Log2.infoLevel, "InsertPin - valid pin, close");
        insertPinActivity.setResult(InsertPinActivity.RESULT_OK);
        // if the pin recovery string is not present, start the forgot pin
        // wizard, then close the insert pin activity.
        String rndString = AppPreferences.getInstance().getString("ApplicationSettings.PinRecoveryRandomString", "");
        if (TextUtils.isEmpty(rndString)) {
            Intent forgotPinActivity = BaseFragmentActivity.createIntent(insertPinActivity,
                    ForgotPinActivity.class);
            forgotPinActivity.putExtra("pin", pin);
            insertPinActivity.startActivity(forgotPinActivity);
        }
        insertPinActivity.finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 447 is the camera request made by onRecoveryClicked. A grant starts the scan, while a
        // denial or a cancelled request is only logged.
        if (requestCode == 447) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startQrScan();
            } else {
                Log2.logAt(Level.INFO,"User clicked deny for camera permission");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A PIN that is set and already unlocked closes the screen; otherwise the biometric prompt
        // is restarted when allowed.
        if (PinManager.getInstance().isPinSet() && PinManager.getInstance().isUnlocked()) {
            finish();
        } else if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.M
                && PinManager.getInstance().canUseBiometric(getApplicationContext())) {
            BiometricUtils.start(this, ContextCompat.getMainExecutor(this));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void finish() {
        super.finish();
        PushManager.updateStartDate();
    }

    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 only echoes SCAN_RESULT in a toast, so data must be non-null when the
        // result is OK.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                Toast toast = Toast.makeText(this, data.getStringExtra("SCAN_RESULT"), Toast.LENGTH_SHORT);
                toast.show();
            }
        } else {
            // Any other code goes to the ZXing integrator, which returns null for request codes
            // that are not its own, so those are ignored.
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (result != null) {
                String contents = result.getContents();
                // Scanned contents are checked as a recovery key. A cancelled scan with no
                // contents does nothing, and any other empty result shows an error.
                if (contents != null) {
                    if (!checkRecoveryKey(contents)) {
                        Toast toast = Toast.makeText(this, getText(R.string.FORGOT_PIN_WRONG_RECOVERY_KEY),
                                Toast.LENGTH_SHORT);
                        toast.show();
                    }
                } else if (resultCode == RESULT_CANCELED){
                    // do nothing
                } else {
                    Toast toast = Toast.makeText(this, getText(R.string.FORGOT_PIN_QR_SCAN_ERROR),
                            Toast.LENGTH_SHORT);
                    toast.show();
                    Log2.logAt(Log2.errorLevel,"Error in decoding qr code");
                }
            }
        }
    }

    /**
     * A null text is read as an empty key, which fails the check. A valid key dismisses the dialog
     * after checkRecoveryKey has already started the new-PIN screen; an invalid one only shows a
     * toast and leaves the dialog open.
     */
    public static void checkRecoveryKeyInput(InsertPinActivity insertPinActivity, TextInputEditText insertedKey, AlertDialog dialog) {
        boolean valid = false;

        String key = null;
        if (insertedKey.getText() != null) {
            key = insertedKey.getText().toString();
        } else {
            key = "";
        }
        valid = insertPinActivity.checkRecoveryKey(key);
        if (valid)
            dialog.dismiss();
        else {
            Toast toast = Toast.makeText(insertPinActivity, insertPinActivity.getText(R.string.FORGOT_PIN_WRONG_RECOVERY_KEY),
                    Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * The key string is the SHA-256 of the user name plus the stored random string (as US-ASCII
     * bytes), turned back into a US-ASCII string. The recovery key's first 16 characters go as
     * AesDecryptor's third argument and the rest as its first; a 40-character key, for example,
     * splits into 16 and 24. Keys of 16 characters or fewer yield an empty string and false. A
     * non-empty result is tried as the PIN, and success sets RESULT_OK, opens InsertNewPinActivity
     * and finishes. Any exception is logged and gives false.
     */
    private boolean checkRecoveryKey(String key) {
        boolean answer = false;
        String combinedString = SipAccountSettings.getUserName().concat(
                AppPreferences.getInstance().getString("ApplicationSettings.PinRecoveryRandomString", ""));
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(combinedString.getBytes(StandardCharsets.US_ASCII));
            String keyString = new String(hash,StandardCharsets.US_ASCII);
            String decryptedString="";
            decryptedString = key.length() > 16 ? new AesDecryptor().decrypt(key.substring(16), keyString, key.substring(0, 16)) : "";
            if (!TextUtils.isEmpty(decryptedString)) {
                answer = PinManager.getInstance().verifyPinAndUnlock(decryptedString);
                if (answer) {
                    setResult(RESULT_OK);
                    Intent resetPinIntent = BaseFragmentActivity.createIntent(this, InsertNewPinActivity.class);
                    startActivity(resetPinIntent);
                    finish();
                }
            }
        } catch (Exception e){
            Log2.logAt(Log2.errorLevel,"generateKeyAndQR(): error in generating pin recovery key");
            e.printStackTrace();
        }
        return answer;
    }

    /**
     * Either requests the camera with code 447, so the scan starts from
     * onRequestPermissionsResult, or scans at once; the dialog is dismissed in both cases.
     */
    public static void onRecoveryClicked(InsertPinActivity insertPinActivity, AlertDialog dialog) {
        if (ContextCompat.checkSelfPermission(insertPinActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(insertPinActivity, new String[]{Manifest.permission.CAMERA}, 447);
        } else {
            insertPinActivity.startQrScan();
        }
        dialog.dismiss();
    }

    /**
     * Scans QR codes only, with rotation left unlocked, an empty prompt and no beep; the result
     * comes back through onActivityResult.
     */
    private void startQrScan() {
        IntentIntegrator intentIntegrator = new IntentIntegrator(this);
        intentIntegrator.addExtra("SCAN_ORIENTATION_LOCKED", false);
        intentIntegrator.addExtra("PROMPT_MESSAGE", "");
        intentIntegrator.addExtra("BEEP_ENABLED", false);
        intentIntegrator.initiateScan(IntentIntegrator.QR_CODE_TYPES);
    }

    /**
     * Gives watcher implementations a field pointing at the enclosing activity.
     */
    abstract class InsertPinTextWatcher implements TextWatcher {
        final InsertPinActivity activity = InsertPinActivity.this;
    }

    /**
     * Returns false, so this screen never resets the idle timer.
     */
    @Override
    public boolean shouldResetIdleTimer() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // disallow back button
    }
}
