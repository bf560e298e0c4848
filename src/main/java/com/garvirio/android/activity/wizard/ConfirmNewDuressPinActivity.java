/*
 * Second step of creating a duress PIN: the user types the code again, and it is compared with the
 * value held in PinManager's label. When six characters are entered, a mismatch shows a
 * non-cancelable alert. A match saves the code with saveSecondaryPin and moves to
 * ForgotPinActivity. Back press and restartDuressPinEntry clear the label and reopen
 * InsertNewDuressPinActivity.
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
import app.listeners.PreferenceClickListener;
import app.log.Log2;
import com.garvirio.android.activity.BaseFragmentActivity;
import com.garvirio.android.activity.ForgotPinActivity;
import com.garvirio.beta.R;
import pin.PinManager;

public class ConfirmNewDuressPinActivity extends BaseFragmentActivity {
    public static final int DEFAULT_FLAG = 0;

   private TextView pinField;


   @Override
   public final void onBackPressed() {
      // super.onBackPressed closes this screen. The label is then cleared, so the first code has
      // to be entered again on the reopened entry screen.
      super.onBackPressed();
      PinManager.getInstance().setLabel(null);
      startActivity(createIntent(ConfirmNewDuressPinActivity.this, InsertNewDuressPinActivity.class));
   }

   @Override
   protected final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.confirm_new_duress_pin);
      setHeaderTitle(R.string.DURESS_CODE_CONFIRM_NEW_CODE_HEADER);
      ((Button) findViewById(R.id.confirm_new_duress_pin_abort_button)).setOnClickListener(new PreferenceClickListener(this, 3));
      pinField = findViewById(R.id.pin_text_field);
      pinField.addTextChangedListener(new PinTextWatcher() {
         @Override
         public void afterTextChanged(Editable editable) {
            final String pin = pinField.getText().toString();
            // Acts only at exactly six characters; at 5 or 7 nothing happens. Editing back to six
            // characters runs the check again.
            if (pin.length() == 6) {
               if (!pin.equals(PinManager.getInstance().getLabel())) {
                  AlertDialog.Builder alert = new AlertDialog.Builder(ConfirmNewDuressPinActivity.this, R.style.DefaultAlertDialogTheme);
                  alert.setMessage(R.string.PIN_NEW_PIN_NOT_MATCH);
                  // The listener receives the text watcher, not the activity; it reaches the
                  // activity through the watcher's activity field.
                  alert.setPositiveButton(R.string.QTN_OK, new ConfirmNewDuressPinFinishListener(this)).setCancelable(false);
                  alert.show();
               } else {
                  try {
                     PinManager.getInstance().saveSecondaryPin(pin);
                     startActivity(createIntent(ConfirmNewDuressPinActivity.this, ForgotPinActivity.class));
                     finish();
                  } catch (Exception ex) {
                     // On failure the alert shows the generic error followed by the exception's
                     // class and message, and the screen stays open.
                     Log2.logError("Unable to save new pin", ex);
                     AlertDialog.Builder alert = new AlertDialog.Builder(ConfirmNewDuressPinActivity.this, R.style.DefaultAlertDialogTheme);
                     alert.setMessage(getString(R.string.PIN_GENERIC_ERROR) + " " + ex.getClass().toString() + " " + ex.getMessage());
                     alert.setPositiveButton(R.string.QTN_OK, new ConfirmNewDuressPinExitListener(this)).setCancelable(false);
                     alert.show();
                  }
               }
            }
         }

         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {}
      });
      // Clearing the field triggers the watcher with length 0, which the length check ignores.
      pinField.setText("");
      // The keyboard is forced visible only when the field actually takes focus.
      if (pinField.requestFocus()) {
         getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
      }
      DialpadBinder.setupDialpad(this, pinField, null);
   }

   @Override
   public final boolean shouldResetIdleTimer() {
      return false;
   }

   /**
    * Unlike onBackPressed, this does not finish the current activity itself.
    */
   static void restartDuressPinEntry(ConfirmNewDuressPinActivity activity) {
      PinManager.getInstance().setLabel(null);
      activity.startActivity(createIntent(activity, InsertNewDuressPinActivity.class));
   }

    /**
     * Gives the anonymous watcher a reference to the outer activity, because inside
     * afterTextChanged `this` means the watcher.
     */
    abstract class PinTextWatcher implements TextWatcher {
        final ConfirmNewDuressPinActivity activity = ConfirmNewDuressPinActivity.this;
    }
}
