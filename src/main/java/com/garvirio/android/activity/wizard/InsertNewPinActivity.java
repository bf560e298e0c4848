/*
 * First step of setting a new PIN. The layout depends on whether a four-digit PIN already exists.
 * Extras that carry "actionType" are kept and forwarded. Once six digits are entered they are
 * stored as PinManager's tag and ConfirmNewPinActivity replaces this screen. Back is blocked while
 * PIN protection is mandatory and no PIN is set. Opening the screen clears the enable-PIN
 * suggestion flag.
 */
package com.garvirio.android.activity.wizard;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.WindowManager;
import android.widget.TextView;

import app.context.AppPreferences;
import app.core.PinDialogs;
import app.crash.SipSettingsHelper;
import app.listeners.DialpadBinder;
import com.garvirio.android.activity.BaseFragmentActivity;
import com.garvirio.beta.R;
import pin.PinManager;

public class InsertNewPinActivity extends BaseFragmentActivity {

    TextView pinField;
    private SipSettingsHelper pinSettings;
    /**
     * Holds the launching intent's full extras bundle, kept only when it contains "actionType";
     * otherwise it stays null. The bundle is copied onto the confirm intent.
     */
    Bundle actionExtras;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.pinSettings = SipSettingsHelper.getInstance();

        Intent intent = this.getIntent();
        if (intent != null && intent.hasExtra("actionType")) {
            actionExtras = intent.getExtras();
        }

        // Both conditions must hold for change_length_pin. For example, a length of 4 with no PIN
        // set still gets insert_new_pin.
        if (pinSettings.getPinLength() == 4 && PinManager.getInstance().isPinSet()) {
            setContentView(R.layout.change_length_pin);
        } else {
            setContentView(R.layout.insert_new_pin);
        }

        setHeaderTitle(R.string.PIN_INSERT_NEW_PIN_HEADER);

        pinField = (TextView) findViewById(R.id.pin_text_field);
        pinField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                final String entered = pinField.getText().toString();

                if (entered.length() == 6) {
                    // The first entry is held in PinManager for the confirmation step, and
                    // finish() keeps this screen out of the back stack.
                    PinManager.getInstance().setTag(entered);
                    Intent intent = createIntent(InsertNewPinActivity.this, ConfirmNewPinActivity.class);
                    if (actionExtras != null){
                        intent.putExtras(actionExtras);
                    }
                    InsertNewPinActivity.this.startActivity(intent);
                    InsertNewPinActivity.this.finish();
                }
            }
        });
        // Setting empty text after the watcher is attached runs it once with length 0, which it
        // ignores.
        pinField.setText("");

        if (pinField.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        DialpadBinder.setupDialpad(this, pinField, null);

        if (AppPreferences.getInstance().getSettingsManager().getSipSettings().showEnablePinSuggestion()){
            AppPreferences.getInstance().getSettingsManager().getSipSettings().setShowEnablePinSuggestion(false);
        }
    }

    @Override
    public boolean shouldResetIdleTimer() {
        return false;
    }
    
    @Override
    public void onBackPressed() {

        // Returning without calling super keeps the user here until a PIN exists.
        if (pinSettings.isMandatoryPinProtection() && !PinManager.getInstance().isPinSet()) {
            PinDialogs.showEnablePinDialog(this);
            return;
        }
        super.onBackPressed();
    }
}
