/*
 * Tests the entered user data through a ConnectionViewModel connection attempt. With a network,
 * onCreate sets waiting, shows an indeterminate double-height progress bar and calls connect.
 * Without one, it only shows a toast. applyTestResult ends the waiting state on the first non-null
 * result and reveals the back and exit buttons when the result is negative. openSplashAndFinish
 * records wizard step 5 and resets preferences to defaults if the data was rejected. It then
 * restarts the SIP connector and returns to the splash screen with the license-activation step.
 */
package com.garvirio.android.activity.wizard;

import android.graphics.drawable.ColorDrawable;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;

import app.config.ServerUrls;
import app.config.SipAccountSettings;
import app.context.AppPreferences;
import app.context.PushManager;
import app.core.NetworkUtils;
import app.core.ThemeUtils;
import app.core.WizardStep;
import app.observers.ResultObserver;
import app.viewmodel.ConnectionViewModel;
import app.wizard.callbacks.DismissDialogClickListener;
import app.wizard.callbacks.LoginResultObserver;
import app.wizard.callbacks.WizardNavigationClickListener;
import app.wizard.callbacks.WizardResetClickListener;
import app.wizard.callbacks.WizardStepClickListener;
import com.garvirio.android.activity.BaseFragmentActivity;
import com.garvirio.android.activity.SplashScreenActivity;
import com.garvirio.beta.R;

public class ConfigurationWizardTestUserDataActivity extends BaseFragmentActivity {
    public static final int DEFAULT_FLAG = 0;

   /**
    * True from connect() until applyTestResult takes a non-null result. While it is true, back
    * presses are ignored.
    */
   boolean waiting;
   /**
    * Starts as true, so if the screen is left before any result arrives (for example with no
    * network), preferences are not reset.
    */
   boolean userDataAccepted = true;

   Button backButton;
   Button exitButton;
   ProgressBar progressBar;
   TextView progressText;
   ConnectionViewModel viewModel;
   /**
    * Initialized when the activity is constructed, before onCreate runs.
    */
   private ServerUrls settings = AppPreferences.getInstance().getSettingsManager();

   LoginResultObserver statusObserver = new LoginResultObserver(this);
   ResultObserver resultObserver = new ResultObserver(this, 4);

   @Override
   protected final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Both layouts must contain the same view ids, because the lookups below do not depend on
      // the theme.
      if (ThemeUtils.isModernTheme()) {
         setContentView(R.layout.configuration_wizard_test_user_data_modern);
      } else {
         setContentView(R.layout.configuration_wizard_test_user_data_original);
      }
      setHeaderTitle(R.string.BB_TEXT_CONFIG_WIZARD_TEST_DATA_HEADER);
      backButton = findViewById(R.id.configuration_wizard_test_user_data_button_back);
      exitButton = findViewById(R.id.configuration_wizard_test_user_data_button_exit);
      backButton.setOnClickListener(new WizardNavigationClickListener(this, 0));
      exitButton.setOnClickListener(new WizardStepClickListener(this, 1));
      // The back and exit buttons stay hidden unless the test fails.
      backButton.setVisibility(View.GONE);
      exitButton.setVisibility(View.GONE);
      progressBar = findViewById(R.id.configuration_wizard_test_user_data_progress_bar);
      progressText = findViewById(R.id.configuration_wizard_test_user_data_progress_bar_text);
      viewModel = new ViewModelProvider(this).get(ConnectionViewModel.class);
      viewModel.init();
      viewModel.getStatusCode().observe(this, statusObserver);
      viewModel.getBusy().observe(this, resultObserver);
      // Hidden first and shown again only when a connection is attempted. Without a network the
      // screen shows neither progress nor buttons.
      setProgressVisible(false);
      if (!NetworkUtils.isNetworkAvailable(this)) {
         Toast.makeText(this, R.string.ERROR_INTERNET_MISSING, Toast.LENGTH_SHORT).show();
      } else {
         waiting = true;
         setProgressVisible(true);
         progressBar.setIndeterminate(true);
         // The scale is doubled while indeterminate and restored to 1.0 in applyTestResult.
         progressBar.setScaleY(2.0f);
         viewModel.connect();
      }
   }

   @Override
   protected final void onDestroy() {
      super.onDestroy();
   }

   @Override
   public final void onBackPressed() {
      // Back is swallowed while the test runs; no dialog opens.
      if (waiting) {
         return;
      }
      AlertDialog.Builder alert = new AlertDialog.Builder(this);
      View layout = getLayoutInflater().inflate(R.layout.generic_alert_layout_2_buttons, null);
      TextView title = layout.findViewById(R.id.alert_title);
      title.setText(R.string.QTN_WARNING_DIALOG_TITLE);
      alert.setView(layout);
      alert.setCancelable(false);
      AlertDialog dialog = alert.create();
      ((TextView) layout.findViewById(R.id.alert_text)).setText(R.string.SELF_REGISTRATION_ABORT_CONFIGURATION);
      ((Button) layout.findViewById(R.id.alert_confirm_btn)).setOnClickListener(new WizardResetClickListener(0, this, dialog));
      ((Button) layout.findViewById(R.id.alert_abort_btn)).setOnClickListener(new DismissDialogClickListener(dialog, 0));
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
      return false;
   }

   /**
    * Shows or hides the bar and its label together. Hidden views use GONE, so they take no layout
    * space.
    */
   private void setProgressVisible(boolean visible) {
      if (visible) {
         progressBar.setVisibility(View.VISIBLE);
         progressText.setVisibility(View.VISIBLE);
      } else {
         progressBar.setVisibility(View.GONE);
         progressText.setVisibility(View.GONE);
      }
   }

   /**
    * A null result, or a result that arrives when not waiting, is ignored, so only the first
    * result counts. Example: false stops the spinner, shows back and exit, and hides the progress.
    * True stops the spinner but leaves a determinate bar visible.
    */
   public static void applyTestResult(ConfigurationWizardTestUserDataActivity activity, Boolean ok) {
      if (ok != null && activity.waiting) {
         activity.progressBar.setIndeterminate(false);
         activity.progressBar.setScaleY(1.0f);
         activity.waiting = false;
         activity.userDataAccepted = ok;
         if (!ok) {
            activity.backButton.setVisibility(View.VISIBLE);
            activity.exitButton.setVisibility(View.VISIBLE);
            activity.setProgressVisible(false);
         }
      }
   }

   /**
    * Static entry point for outside listeners to reach the private navigation method.
    */
   public static void openSplashAndFinishFor(ConfigurationWizardTestUserDataActivity activity) {
      activity.openSplashAndFinish();
   }

   private void openSplashAndFinish() {
      settings.getClass();
      // Wizard step 5 is stored before navigating. Defaults are restored only when the test
      // reported failure.
      ServerUrls.setWizardStep(5);
      if (!userDataAccepted) {
         AppPreferences.getInstance().setDefaults();
      }
      Intent intent = createIntent(this, SplashScreenActivity.class);
      Bundle action = new Bundle();
      action.putSerializable("step_key", WizardStep.LICENSE_ACTIVATION);
      // The SIP connector is restarted before the splash screen starts, so the next step uses the
      // current settings.
      PushManager.getInstance().getSipConnector().restart();
      intent.putExtras(action);
      this.startActivity(intent);
      this.finish();
   }

   /**
    * The dialog is dismissed for every value of which, but only 0 continues to the splash screen.
    */
   public static void onAbortConfirmed(ConfigurationWizardTestUserDataActivity activity, AlertDialog dialog, int which) {
      dialog.dismiss();
      if (which == 0) {
         activity.openSplashAndFinish();
      }
   }
}
