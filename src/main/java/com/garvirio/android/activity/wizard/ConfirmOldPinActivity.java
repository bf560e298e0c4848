/*
 * Asks for the current six-digit PIN before a PIN change or removal, or on behalf of a biometric
 * flow. Each time six characters are in the field, the watcher checks them with PinManager. A
 * match resets the retry counter and either returns the PIN as the activity result or carries out
 * the action chosen by actionType. A miss raises the counter and, at the limit, starts the lock
 * countdown and opens the locked screen. showFailedTries keeps the counter label in sync and
 * clears the field between attempts.
 */
package com.garvirio.android.activity.wizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;
import android.widget.Toast;

import com.garvirio.android.activity.AppLockedActivity;
import com.garvirio.android.activity.BaseFragmentActivity;
import com.garvirio.android.activity.MainActivity;
import com.garvirio.beta.R;

import app.listeners.DialpadBinder;
import app.log.Log2;
import pin.PinManager;

public class ConfirmOldPinActivity extends BaseFragmentActivity
{
    TextView pinTextField;
    TextView failedTriesText;
    /**
     * Intent this activity was started with; the source of actionType.
     */
    Intent launchIntent;
    /**
     * After a valid PIN, 2 opens new-PIN entry, 3 clears all PIN data and any other value just
     * finishes; it stays 0 when the extra is missing.
     */
    int actionType;
    /**
     * True when the launch intent has the fromBiometric extra, whatever its value; it changes both
     * the success path and back navigation.
     */
    private boolean fromBiometric = false;

    /**
     * Clears the PIN field, which fires the watcher with empty text that it ignores, then formats
     * the current retry count and the maximum into the counter label, for example 1 and 3.
     */
    private void showFailedTries ()
    {
        // reset the pin text field
        this.pinTextField.setText ("");
        this.failedTriesText.setText(
                String.format(
                        this.getString (
                                R.string.PIN_INSERT_PIN_FAILED_TRY_COUNTER
                        ),
                        PinManager.getInstance().getRetryCount(),
                        PinManager.getInstance().getMaxRetries()
                )
        );
    }

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        // call the base on create
        super.onCreate(savedInstanceState);

        this.launchIntent = this.getIntent();

        // grab the passed in action type
        if (this.launchIntent.hasExtra("actionType"))
        {
            this.actionType = this.launchIntent.getIntExtra("actionType", 1);
        }

        Log2.logAt (Log2.infoLevel, "ConfirmOldPinScreen() with action " + this.actionType);
        // set the old pin layout
        this.setContentView(R.layout.confirm_old_pin);
        this.setHeaderTitle(R.string.PIN_CONFIRM_OLD_PIN_HEADER);
        this.pinTextField = (TextView) findViewById(R.id.pin_text_field);
        this.failedTriesText = (TextView) findViewById(R.id.insert_pin_failed_try);

        this.fromBiometric = this.getIntent().hasExtra("fromBiometric");

        this.pinTextField.addTextChangedListener(new PinTextWatcher()
        {
            @Override
            public void afterTextChanged(Editable editable)
            {
                // get the pin entered in the password view
                String pin = ConfirmOldPinActivity.this.pinTextField.getText().toString();

                // if the pin is the correct length
                if (pin.length () == 6)
                {
                    try
                    {
                        // check the inserted pin
                        if (PinManager.getInstance().checkPin(pin))
                        {
                            Log2.logAt (Log2.infoLevel, "ConfirmOldPinScreen - valid pin");
                            // if valid then reset the pin retry counter
                            PinManager.getInstance().setRetryCount(0);

                            // Biometric callers get the verified PIN back in the "pin" extra with
                            // RESULT_OK, and no actionType action is run.
                            if (fromBiometric)
                            {
                                Intent intent = new Intent();
                                intent.putExtra("pin", pin);
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                            else
                            {
                                // and check the required action
                                switch (ConfirmOldPinActivity.this.actionType)
                                {
                                    // Action 2 chains to choosing a new PIN; this activity still
                                    // finishes after the switch.
                                    case 2:
                                        ConfirmOldPinActivity.this.startActivity(BaseFragmentActivity.createIntent(ConfirmOldPinActivity.this, InsertNewPinActivity.class));
                                        break;

                                    // Action 3 removes the PIN without opening another screen.
                                    case 3:
                                        // simply remove the pin
                                        PinManager.getInstance().clearPinData();
                                        break;
                                }

                                // finish this activity
                                ConfirmOldPinActivity.this.finish();
                            }
                        }
                        else
                        {
                            // A wrong PIN raises the stored retry counter by one before the limit
                            // check; for example with a maximum of 3, the third wrong entry takes
                            // the count from 2 to 3 and locks.
                            Log2.logAt (Log2.infoLevel, "InsertPin - invalid pin");
                            // if the pin is not valid then increment the retry counter
                            PinManager.getInstance().setRetryCount(PinManager.getInstance().getRetryCount() + 1);

                            // if we exceeded the allowed retries go to the locked state
                            if (PinManager.getInstance().getRetryCount() >= PinManager.getInstance().getMaxRetries())
                            {
                                // At the limit the lock countdown starts, the locked screen opens
                                // and this activity finishes with RESULT_CANCELED.
                                Log2.logAt(Log2.infoLevel, "InsertPin - invalid pin - go to locked state");
                                PinManager.getInstance().startLockCountdown();

                                Context ctx = ConfirmOldPinActivity.this;

                                ctx.startActivity(BaseFragmentActivity.createIntent(ctx, AppLockedActivity.class));

                                ConfirmOldPinActivity.this.setResult (Activity.RESULT_CANCELED);
                                ConfirmOldPinActivity.this.finish();
                            }
                            else
                            {
                                // Below the limit the counter label is refreshed and the field
                                // cleared for another try; the wrong-PIN toast that follows is
                                // shown in both branches.
                                ConfirmOldPinActivity.this.showFailedTries();
                            }

                            // show an error label
                            Toast.makeText(ConfirmOldPinActivity.this, R.string.PIN_WRONG_PIN, Toast.LENGTH_LONG).show();
                        }
                    }
                    catch (Exception ex)
                    {
                        // if any error occurs then show a generic error dialog
                        Log2.logError("ConfirmOldPinScreen - exception", ex);

                        // Any exception from the check or the actions ends in a non-cancelable
                        // dialog that names the exception class.
                        AlertDialog.Builder builder = new AlertDialog.Builder(ConfirmOldPinActivity.this);
                        builder.setMessage(ConfirmOldPinActivity.this.getString(R.string.PIN_GENERIC_ERROR) + " " + ex.getClass().toString())
                                .setPositiveButton(R.string.QTN_OK,
                                        new PinDialogExitListener(this, 0)
                                ).setCancelable(false);
                        AlertDialog errorDialog = builder.create();
                        errorDialog.show();
                    }
                }
            }

            @Override
            public void beforeTextChanged (
                    CharSequence s,
                    int start,
                    int count,
                    int after
            ) {
                // not needed
            }

            @Override
            public void onTextChanged (
                    CharSequence s,
                    int start,
                    int before,
                    int count
            ) {
                // not needed
            }
        });

        // show the failed pin count
        this.showFailedTries();

        // setup the dialpad
        DialpadBinder.setupDialpad(this, this.pinTextField, null);
    }

    @Override
    public void onBackPressed ()
    {
        super.onBackPressed();

        // After default back handling, non-biometric flows open the main screen; biometric flows
        // open nothing further.
        if (!this.fromBiometric)
        {
            Intent intent = BaseFragmentActivity.createIntent(this, MainActivity.class);

            this.startActivity(intent);
        }
    }

    @Override
    public boolean shouldResetIdleTimer ()
    {
        return false;
    }

    /**
     * Watcher base holding the outer activity; the anonymous subclass in onCreate implements the
     * callbacks.
     */
    abstract class PinTextWatcher implements TextWatcher {
        final ConfirmOldPinActivity activity = ConfirmOldPinActivity.this;
    }
}
