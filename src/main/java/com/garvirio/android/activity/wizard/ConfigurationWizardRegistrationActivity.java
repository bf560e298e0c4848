/*
 * Runs self-registration. onCreate initializes a RegistrationViewModel and then observes its
 * progress and its result. Progress updates fill a bar and a label that start hidden. State 4
 * detaches the progress observer and, after 2 seconds, runs RegistrationRunnable.
 * launchSplashWithAction picks the next wizard step to hand to the splash screen and then finishes
 * this activity.
 */
package com.garvirio.android.activity.wizard;

import android.graphics.drawable.ColorDrawable;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import app.config.ServerUrls;
import app.context.AppPreferences;
import app.core.WizardStep;
import app.crash.SipSettingsHelper;
import app.log.Log2;
import app.registration.RegistrationStatus;
import app.ui.listeners.NavigationClickListener;
import app.wizard.callbacks.DialogDismissClickListener;
import app.wizard.callbacks.WizardResultCallback;
import app.wizard.callbacks.WizardStepClickListener;
import app.wizard.model.RegistrationViewModel;
import com.garvirio.android.activity.BaseFragmentActivity;
import com.garvirio.android.activity.SplashScreenActivity;
import com.garvirio.beta.R;
import pin.PinManager;

import java.util.logging.Level;

public class ConfigurationWizardRegistrationActivity extends BaseFragmentActivity {
    public static final int DEFAULT_FLAG = 0;

   /**
    * Hidden in onCreate and shown on the first progress update whose state is neither 0 nor 4.
    */
   public ProgressBar progressBar;
   public TextView progressText;
   public RegistrationViewModel viewModel;
   /**
    * Set in onCreate. launchSplashWithAction reads it, so that method must only run after
    * onCreate.
    */
   private ServerUrls settings;

   /**
    * A null status and state 0 change nothing. Any other state except 4 sets the progress value,
    * changes the label unless the text id is -1, and makes both views visible.
    */
   Observer<RegistrationStatus> progressObserver = new RegistrationHolder() {
      @Override
      public final void onChanged(RegistrationStatus status) {
         if (status != null) {
            switch (status.getState()) {
               case 0:
                  break;
               case 4:
                  // The observer is removed before posting, so a repeated state-4 value cannot
                  // schedule a second delayed run.
                  viewModel.getProgress().removeObserver(progressObserver);
                  // The Handler binds to the current thread's looper, which is the main thread
                  // because LiveData calls observers there. The argument is the observer, not the
                  // activity; the activity is reachable through its activity field.
                  new Handler().postDelayed(new RegistrationRunnable(this), 2000);
                  break;
               default:
                  progressBar.setProgress(status.getProgress());
                  // A text id of -1 means no new label, so the previous text stays.
                  if (status.getTextResId() != -1) {
                     progressText.setText(status.getTextResId());
                  }
                  progressBar.setVisibility(View.VISIBLE);
                  progressText.setVisibility(View.VISIBLE);
            }
         }
      }
   };

   WizardResultCallback statusObserver = new WizardResultCallback(this, 1);

   @Override
   protected final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.registration_layout);
      settings = AppPreferences.getInstance().getSettingsManager();
      viewModel = new ViewModelProvider(this).get(RegistrationViewModel.class);
      setHeaderTitle(R.string.QTN_COMMAND_SELF_REG_LABEL);
      findViewById(R.id.connectionWizartStartSelfregistration_btn).setOnClickListener(new WizardStepClickListener(this, 0));
      findViewById(R.id.connectionWizartAbortSelfregistration_btn).setOnClickListener(new NavigationClickListener(this, 1));
      progressBar = findViewById(R.id.registration_wizard_progress_bar);
      progressText = findViewById(R.id.configuration_wizard_progress_bar_text);
      progressBar.setVisibility(View.GONE);
      progressText.setVisibility(View.GONE);

      // Initialization happens before the observers attach, so the first values they receive come
      // from the initialized model.
      viewModel.initialize();

      viewModel.getProgress().observe(this, progressObserver);
      // Results go to WizardResultCallback with mode 1.
      viewModel.getResult().observe(this, statusObserver);

   }

   @Override
   protected final void onResume() {
      Log2.logAt(Level.WARNING, "");
      super.onResume();
   }

   @Override
   public final void onBackPressed() {
      viewModel.getClass();
      // Back always shows the abort dialog; super is not called.
      showAbortDialog();
   }

   /**
    * Static entry point for code outside the class to reach the private abort dialog.
    */
   public static void showAbortDialogFor(ConfigurationWizardRegistrationActivity activity) {
      activity.showAbortDialog();
   }

   /**
    * Confirm goes to RegistrationClickListener with code 0 and abort dismisses. The dialog cannot
    * be cancelled by tapping outside, and it is sized to 80% of the visible frame width.
    */
   private void showAbortDialog() {
      AlertDialog.Builder alert = new AlertDialog.Builder(this);
      View layout = getLayoutInflater().inflate(R.layout.generic_alert_layout_2_buttons, null);
      TextView title = layout.findViewById(R.id.alert_title);
      title.setText(R.string.QTN_WARNING_DIALOG_TITLE);
      alert.setView(layout);
      alert.setCancelable(false);
      AlertDialog dialog = alert.create();
      ((TextView) layout.findViewById(R.id.alert_text)).setText(R.string.SELF_REGISTRATION_ABORT_CONFIGURATION);
      ((Button) layout.findViewById(R.id.alert_confirm_btn)).setOnClickListener(new RegistrationClickListener(0, dialog, this));
      ((Button) layout.findViewById(R.id.alert_abort_btn)).setOnClickListener(new DialogDismissClickListener(dialog, 0));
      dialog.show();
      Rect rectangle = new Rect();
      if (getWindow() != null) {
         getWindow().getDecorView().getWindowVisibleDisplayFrame(rectangle);
         if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout((int) (rectangle.width() * 0.8f), dialog.getWindow().getAttributes().height);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
         }
      }
   }

   @Override
   public final boolean shouldResetIdleTimer() {
      // Returning false means this screen does not reset the idle timer.
      return false;
   }

   /**
    * Example: a license status of 0 passes LICENSE_ACTIVATION. Any other status with mandatory PIN
    * protection and no PIN set passes SET_PIN. Otherwise the bundle stays empty, so the splash
    * screen gets no step_key.
    */
   static void launchSplashWithAction(ConfigurationWizardRegistrationActivity activity) {
      Bundle action = new Bundle();
      activity.settings.getClass();
      if (ServerUrls.getLicenseStatus() == 0) {
         action.putSerializable("step_key", WizardStep.LICENSE_ACTIVATION);
      } else {
         activity.settings.getSipSettings().getClass();
         if (SipSettingsHelper.isMandatoryPinProtection() && !PinManager.getInstance().isPinSet()) {
            action.putSerializable("step_key", WizardStep.SET_PIN);
         }
      }
      Intent intent = createIntent(activity, SplashScreenActivity.class);
      intent.putExtras(action);
      activity.startActivity(intent);
      // The splash screen is started before this activity finishes, so the app always has a screen
      // to show.
      activity.finish();
   }

   /**
    * Gives the anonymous observer a field that points to the outer activity, because inside
    * onChanged `this` means the observer.
    */
   abstract class RegistrationHolder implements Observer<RegistrationStatus> {
      final ConfigurationWizardRegistrationActivity activity = ConfigurationWizardRegistrationActivity.this;
   }
}
