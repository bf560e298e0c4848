/*
 * Opens the configuration wizard with a continue button and a skip button. On every resume it
 * checks ServerUrls.isConfigurationRequired and closes itself once no configuration is needed, so
 * coming back to it after setup ends it. Back press and the static showExitDialogFor both show the
 * same non-cancelable abort dialog.
 */
package com.garvirio.android.activity.wizard;

import android.graphics.drawable.ColorDrawable;
import android.app.AlertDialog;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.config.ServerUrls;
import app.context.AppPreferences;
import app.listeners.ClickDispatcher2;
import app.wizard.callbacks.DismissOrTestEndClickListener;
import com.garvirio.android.activity.ActivityClickListener;
import com.garvirio.android.activity.BaseFragmentActivity;
import com.garvirio.beta.R;

public class ConfigurationWizardIntroActivity extends BaseFragmentActivity {
    public static final int DEFAULT_FLAG = 0;

   @Override
   protected final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.configuration_wizard_intro);
      setHeaderTitle(R.string.BB_TEXT_CONFIG_WIZARD_START_HEADER);
      // The listener's integer argument chooses its action: 1 here for continue, and 6 on
      // ActivityClickListener for skip.
      findViewById(R.id.configuration_wizard_intro_button_continue).setOnClickListener(new WizardClickListener(this, 1));
      findViewById(R.id.configuration_wizard_intro_button_skip).setOnClickListener(new ActivityClickListener(this, 6));
   }

   @Override
   protected final void onResume() {
      super.onResume();
      AppPreferences.getInstance().getSettingsManager().getClass();
      // This check runs in onResume rather than onCreate, so it repeats each time the screen
      // returns to the foreground.
      if (!ServerUrls.isConfigurationRequired()) {
         this.finish();
      }
   }

   @Override
   public final void onBackPressed() {
      // Back never leaves directly; the user has to confirm in the dialog.
      showExitDialog();
   }

   @Override
   public final boolean shouldResetIdleTimer() {
      // Returning false means this screen does not reset the idle timer.
      return false;
   }

   /**
    * Static entry point that lets code outside the class open the private exit dialog.
    */
   public static void showExitDialogFor(ConfigurationWizardIntroActivity activity) {
      activity.showExitDialog();
   }

   /**
    * The confirm button goes to ClickDispatcher2 with code 4, and the abort button to
    * DismissOrTestEndClickListener. setCancelable(false) means only these buttons close the
    * dialog.
    */
   private void showExitDialog() {
      AlertDialog.Builder alert = new AlertDialog.Builder(this);
      View layout = getLayoutInflater().inflate(R.layout.generic_alert_layout_2_buttons, null);
      TextView title = layout.findViewById(R.id.alert_title);
      title.setText(R.string.QTN_WARNING_DIALOG_TITLE);
      alert.setView(layout);
      alert.setCancelable(false);
      AlertDialog dialog = alert.create();
      ((TextView) layout.findViewById(R.id.alert_text)).setText(R.string.SELF_REGISTRATION_ABORT_CONFIGURATION);
      ((Button) layout.findViewById(R.id.alert_confirm_btn)).setOnClickListener(new ClickDispatcher2(4, this, dialog));
      ((Button) layout.findViewById(R.id.alert_abort_btn)).setOnClickListener(new DismissOrTestEndClickListener(dialog, 0));
      dialog.show();
      // Sizes the shown dialog to 80% of the visible frame width, keeps its height, and clears the
      // background.
      Rect rectangle = new Rect();
      if (getWindow() != null) {
         getWindow().getDecorView().getWindowVisibleDisplayFrame(rectangle);
         if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout((int) (rectangle.width() * 0.8f), dialog.getWindow().getAttributes().height);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
         }
      }
   }
}
