/*
 * Collects a new duress PIN from a field driven by an on-screen dialpad. After each edit the
 * watcher checks the length. At six characters the entry is compared against the regular PIN
 * through PinManager. A match is rejected with a dialog. Otherwise the entry is stored with
 * setLabel and ConfirmNewDuressPinActivity replaces this screen. A ProtocolException from the
 * comparison is logged and shown to the user. Back returns to the duress PIN intro screen.
 */
package com.garvirio.android.activity.wizard;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import app.listeners.DialpadBinder;
import app.log.Log2;
import com.garvirio.android.activity.ActivityClickListener;
import com.garvirio.android.activity.BaseFragmentActivity;
import com.garvirio.beta.R;
import pin.PinManager;
import pin.ProtocolException;

public class InsertNewDuressPinActivity extends BaseFragmentActivity {
    public static final int MODE_NONE = 0;

	private TextView pinField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.insert_new_duress_pin);
		setHeaderTitle(R.string.DURESS_CODE_INSERT_NEW_CODE_HEADER);

		Button abortButton = (Button) findViewById(R.id.insert_new_duress_pin_abort_button);
		// The abort click is handled by ActivityClickListener with code 8.
		abortButton.setOnClickListener(new ActivityClickListener(this, 8));

		pinField = (TextView) findViewById(R.id.pin_text_field);
		pinField.addTextChangedListener(new PinTextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				final String entered = pinField.getText().toString();

				// Only an entry of exactly six characters acts. Shorter input just waits for more
				// digits.
				if (entered.length() == 6) {

					PinManager pinManager = PinManager.getInstance();
					try {
						if (pinManager.comparePin(entered)) {
							// we can not set duress PIN to the same value as PIN
							AlertDialog.Builder builder = new AlertDialog.Builder(
							        InsertNewDuressPinActivity.this, R.style.DefaultAlertDialogTheme);
							builder.setMessage(R.string.DURESS_CODE_INVALID_PIN);
							// Inside the anonymous watcher, this is the PinTextWatcher, so the
							// listener can reach the activity through the watcher's activity
							// field.
							builder.setPositiveButton(R.string.QTN_OK, new PinDialogClickListener(this, 1)).setCancelable(false);
							builder.show();
						} else {
							// The candidate is stored before the confirm screen opens. finish()
							// then removes this screen so it is not left in the back stack.
							pinManager.setLabel(entered);
							InsertNewDuressPinActivity.this.startActivity(createIntent(
									InsertNewDuressPinActivity.this, ConfirmNewDuressPinActivity.class));
							InsertNewDuressPinActivity.this.finish();
						}
					} catch (ProtocolException e) {
						Log2.logError("Unable to check duressPin", e);
						AlertDialog.Builder builder = new AlertDialog.Builder(InsertNewDuressPinActivity.this);
						// The message joins the generic error text, Class.toString() of the
						// exception type ("class pin.ProtocolException") and the exception's
						// message. A missing message appears as "null".
						String message = (getString(R.string.PIN_GENERIC_ERROR) + " " + ProtocolException.class.toString() + " "
						        + e.getMessage());
						builder.setMessage(message);
						builder.setPositiveButton(R.string.QTN_OK, new PinDialogExitListener(this, 1)).setCancelable(false);
						builder.show();
					}
				}
			}
		});
		// Clearing the field after the watcher is attached runs afterTextChanged with empty text,
		// which the length check ignores. The field then takes focus and the soft keyboard is kept
		// visible.
		clearPinField(this);

		DialpadBinder.setupDialpad(this, pinField, null);
	}

	@Override
	public boolean shouldResetIdleTimer() {
		return false;
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
		// After the default back handling, the intro screen is opened explicitly instead of
		// relying on what lies below in the stack.
		startActivity(createIntent(this, InsertNewDuressPinIntroActivity.class));
	}

	static void clearPinField(InsertNewDuressPinActivity insertNewDuressPinActivity) {

		insertNewDuressPinActivity.pinField.setText("");

		if (insertNewDuressPinActivity.pinField.requestFocus()) {
			insertNewDuressPinActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
	}

    /**
     * Exposes the outer activity as activity, so listeners built from the watcher can reach it.
     */
    abstract class PinTextWatcher implements TextWatcher {
        final InsertNewDuressPinActivity activity = InsertNewDuressPinActivity.this;
    }
}
