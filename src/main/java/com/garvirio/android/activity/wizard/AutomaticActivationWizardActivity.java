/*
 * Shows the automatic-activation screen, whose body text and button row are driven by an
 * AutomaticActivationViewModel. onCreate passes the launching Intent to the view model and
 * subscribes four observers: errors, view state, link result and status result. It also registers
 * the activity as a MutualAuthManager protocol listener, and onDestroy removes it. When the
 * protocol stops, the callback is forwarded to the view model. Back press asks for confirmation in
 * a dialog instead of leaving. finishActivation cancels the activation in the view model before
 * finishing the activity.
 */
package com.garvirio.android.activity.wizard;

import android.graphics.drawable.ColorDrawable;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import app.invite.MutualAuthManager;
import app.invite.ProtocolCallback;
import app.listeners.DialogDismissListener;
import app.log.Log2;
import app.ui.listeners.SecurityResultCallback;
import app.wizard.callbacks.WizardResultCallback;
import app.wizard.model.AutomaticActivationViewModel;
import com.garvirio.android.activity.ActivityClickListener;
import com.garvirio.android.activity.BaseFragmentActivity;
import com.garvirio.android.activity.SplashScreenActivity;
import com.garvirio.beta.R;

import java.util.logging.Level;

public class AutomaticActivationWizardActivity extends BaseFragmentActivity implements ProtocolCallback {
    public static final int DEFAULT_FLAG = 0;

   /**
    * Assigned only after the history check in onCreate. It stays null when onCreate returns early,
    * but that path also skips the listener registration that would lead to onStopped.
    */
   AutomaticActivationViewModel viewModel;
   LinearLayout buttonsContainer;

   WizardResultCallback errorObserver = new WizardResultCallback(this, 0);

   /**
    * A null state is ignored. The buttons are made INVISIBLE rather than GONE, so their space
    * stays reserved. A null or empty body text keeps whatever text is already shown.
    */
   Observer<AutomaticActivationViewModel.ViewState> bodyObserver = viewState -> {
      if (viewState != null) {
         buttonsContainer.setVisibility(viewState.isButtonsVisible() ? View.VISIBLE : View.INVISIBLE);
         if (!TextUtils.isEmpty(viewState.getBodyText())) {
            ((TextView) findViewById(R.id.automatic_activation_wizard_body)).setText(viewState.getBodyText());
         }
      }
   };

   AutomaticActivationObserver linkObserver = new AutomaticActivationObserver(this);

   SecurityResultCallback statusObserver = new SecurityResultCallback(this, 1);

   ProgressDialog progressDialog;

   @Override
   protected final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // A relaunch from the recents list without a wizard step goes back to the splash screen
      if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY && (getIntent().getExtras() == null || !getIntent().getExtras().containsKey("step_key"))) {
         Log2.logAt(Level.INFO, "LINK IGNORED");
         setIntent(null);
         finish();
         startActivity(createIntent(this, SplashScreenActivity.class));
         return;
      }
      // ViewModelProvider returns the retained instance after recreation, so handleIntent runs
      // again on every onCreate with the same model.
      viewModel = new ViewModelProvider(this).get(AutomaticActivationViewModel.class);
      viewModel.handleIntent(getIntent());
      // Observers are attached before setContentView. This works because LiveData only delivers
      // values once the owner is STARTED, and by then the layout is inflated and buttonsContainer
      // is assigned.
      viewModel.getErrorResult().observe(this, errorObserver);
      viewModel.getViewState().observe(this, bodyObserver);
      viewModel.getLinkResult().observe(this, linkObserver);
      viewModel.getStatusResult().observe(this, statusObserver);
      setContentView(R.layout.automatic_activation_wizard);
      setHeaderTitle(R.string.QTN_AUTOMATIC_ACTIVATION_WARNING_TITLE);
      findViewById(R.id.automatic_activation_wizard_button_ok).setOnClickListener(new WizardClickListener(this, 0));
      findViewById(R.id.automatic_activation_wizard_button_cancel).setOnClickListener(new ActivityClickListener(this, 5));
      buttonsContainer = findViewById(R.id.automatic_activation_wizard_2);
      // Paired with removeListener in onDestroy, so the manager never holds a destroyed activity
      // through this path.
      MutualAuthManager.getInstance().addListener(this);
   }

   /**
    * Cancels the activation in the view model first, so the activation does not carry on after the
    * screen closes.
    */
   public static void finishActivation(AutomaticActivationWizardActivity activity) {
      activity.viewModel.cancelActivation();
      activity.finish();
   }

   @Override
   public final void onStart() {
      super.onStart();
   }

   @Override
   protected final void onDestroy() {
      MutualAuthManager.getInstance().removeListener(this);
      super.onDestroy();
   }

   @Override
   public final void onStarted() {
      // do nothing
   }

   @Override
   public final void onStopped() {
      // Lets the view model react to the end of the mutual-auth protocol.
      viewModel.onProtocolStopped();
   }

   @Override
   public final void onBackPressed() {
      // super.onBackPressed is never called, so back cannot close the screen directly. The confirm
      // button goes to WizardDialogClickListener and the abort button dismisses the dialog.
      AlertDialog.Builder alert = new AlertDialog.Builder(this);
      View layout = getLayoutInflater().inflate(R.layout.generic_alert_layout_2_buttons, null);
      TextView title = layout.findViewById(R.id.alert_title);
      title.setText(R.string.QTN_WARNING_DIALOG_TITLE);
      alert.setView(layout);
      alert.setCancelable(false);
      AlertDialog dialog = alert.create();
      ((TextView) layout.findViewById(R.id.alert_text)).setText(R.string.SELF_REGISTRATION_ABORT_CONFIGURATION);
      ((Button) layout.findViewById(R.id.alert_confirm_btn)).setOnClickListener(new WizardDialogClickListener(0, this, dialog));
      ((Button) layout.findViewById(R.id.alert_abort_btn)).setOnClickListener(new DialogDismissListener(dialog, 2));
      dialog.show();
      // After show(), the dialog width is set to 80% of the visible frame, for example 1080 px
      // gives 864 px. Its height is kept, and its background becomes transparent.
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
      // Unlike the other wizard screens in this package, which return false, this one resets the
      // idle timer.
      return true;
   }
}
