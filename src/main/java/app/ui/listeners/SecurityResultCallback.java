/*
 * Serves four callback roles in one object, with the target and mode given at construction fixing
 * what each does. As an activity result callback it reacts to the storage permission answer on the
 * security preferences screen. As an observer it handles, by mode, activation wizard status codes,
 * connection test results or a contact picker launch request. As a confirm callback it requests
 * contacts permission, and as a function it filters a group list. Each path casts the target, so
 * the target's type must match the role and mode in use.
 */
package app.ui.listeners;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.arch.core.util.Function;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.Observer;

import app.connection.ConnectionTestResult;
import app.contactpicker.ContactPickerFragment;
import app.core.ConfirmCallback;
import app.core.WizardStep;
import app.log.Log2;
import app.messaging.GroupViewModel;
import app.wizard.callbacks.WizardClickListener;
import com.garvirio.android.activity.BaseFragmentActivity;
import com.garvirio.android.activity.SplashScreenActivity;
import com.garvirio.android.activity.preference.ReadOnlyPreferencesActivity;
import com.garvirio.android.activity.preference.SecurityPreferencesFragment;
import com.garvirio.android.activity.wizard.AutomaticActivationWizardActivity;
import com.garvirio.android.activity.wizard.ConnectionWizardTestActivity;
import com.garvirio.beta.R;
import com.garvirio.mvp_Improved.history.ContactHistoryActivity;

import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;

public final class SecurityResultCallback implements ActivityResultCallback, Observer, Function, ConfirmCallback {
    public final int mode;
    public final Object target;

    public SecurityResultCallback(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onActivityResult(Object result) {
        SecurityPreferencesFragment fragment = (SecurityPreferencesFragment) target;

        // The result must be a Boolean, and a null would fail on unboxing. True leads to the X509
        // provisioning dialog. False is logged as a don't-ask-again refusal and points the user to
        // the settings dialog.
        if ((boolean) result) {
            fragment.showErrorDialog(R.string.X509_SEND_EMAIL_PROV);
        } else {
            ReadOnlyPreferencesActivity activity = (ReadOnlyPreferencesActivity) fragment.requireActivity();
            activity.showSettingsDialog(activity, R.string.PERMISSIONS_FOR_EXTERNAL_STORAGE_MUST_BE_GRANTED_BY_SETTINGS);
            Log2.logAt(Level.INFO, "user clicked don't ask again for: " + "android.permission.WRITE_EXTERNAL_STORAGE");
        }
    }

    @Override
    public final void onChanged(Object result) {
        switch (mode) {
            case 1:
                AutomaticActivationWizardActivity activity = (AutomaticActivationWizardActivity) target;
                Integer integer = (Integer) result;

                // A null value is ignored. The value 1111 restarts at the splash screen with the
                // connection wizard step. Any other value is used as a string resource id and
                // shown in a warning dialog.
                if (integer != null) {
                    if (integer == 1111) {
                        Intent intent = BaseFragmentActivity.createIntent(activity, SplashScreenActivity.class);
                        Bundle newBundle = new Bundle();
                        newBundle.putSerializable("step_key", WizardStep.CONNECTION_WIZARD);
                        intent.putExtras(newBundle);
                        activity.startActivity(intent);
                        // finishAffinity closes this activity and those below it in the task with
                        // the same affinity, so Back does not return to the wizard.
                        activity.finishAffinity();
                    } else {
                        int messageId = integer;
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        LayoutInflater inflater = activity.getLayoutInflater();
                        View dialogLayout = inflater.inflate(R.layout.generic_alert_layout, null);
                        TextView alertTitle = dialogLayout.findViewById(R.id.alert_title);
                        alertTitle.setText(R.string.QTN_WARNING_DIALOG_TITLE);

                        builder.setView(dialogLayout);
                        // The dialog is not cancelable, so it closes only through the confirm
                        // button, whose listener receives this activity and the dialog.
                        builder.setCancelable(false);
                        Dialog dialog = builder.create();
                        TextView alertText = dialogLayout.findViewById(R.id.alert_text);
                        alertText.setText(messageId);

                        Button confirmBtn = dialogLayout.findViewById(R.id.alert_confirm_btn);
                        confirmBtn.setOnClickListener(new WizardClickListener(0, activity, dialog));
                        dialog.show();

                        // The window is resized after show to 80% of the activity's visible width,
                        // keeping its height; for example, a 1080 px frame gives 864 px. Color 0
                        // makes the window background transparent.
                        Rect rectangle = new Rect();
                        if (activity.getWindow() != null) {
                            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rectangle);
                            if (dialog.getWindow() != null) {
                                dialog.getWindow().setLayout((int) (rectangle.width() * 0.8F), dialog.getWindow().getAttributes().height);
                                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                            }
                        }
                    }
                }
                break;

            case 2:
                ConnectionWizardTestActivity activity1 = (ConnectionWizardTestActivity) target;

                ConnectionTestResult testResult = (ConnectionTestResult) result;
                if (testResult != null) {
                    // Passes the test id, state and detail on to the activity; null results are
                    // skipped.
                    activity1.setTestStatus(testResult.getTestId(), testResult.getState(), testResult.getDetail());
                }
                break;

            default:
                ContactPickerFragment fragment1 = (ContactPickerFragment) target;
                Map map = (Map) result;

                // Expects a map whose first key is the activity class to start and whose first
                // value is its extras bundle. Only that first entry is used, and an empty map
                // throws ArrayIndexOutOfBoundsException.
                Bundle launchBundle = (Bundle) map.values().toArray()[0];
                Class launchClass = (Class) map.keySet().toArray()[0];
                Intent pickerIntent = new Intent(fragment1.getActivity(), launchClass);
                pickerIntent.putExtras(launchBundle);
                fragment1.startActivity(pickerIntent);

                // The host activity is finished only when the bundle holds FINISH_ACTIVITY set to
                // true and the fragment is still attached.
                if (launchBundle.containsKey("FINISH_ACTIVITY") && launchBundle.getBoolean("FINISH_ACTIVITY")
                        && fragment1.getActivity() != null) {
                    fragment1.getActivity().finish();
                }
        }
    }

    @Override
    public final void onConfirm() {
        ContactHistoryActivity activity = (ContactHistoryActivity) this.target;

        // Request code 100 is what the activity's permission result callback receives for this
        // request.
        ActivityCompat.requestPermissions(activity, new String[]{"android.permission.READ_CONTACTS"}, 100);
    }

    @Override
    public final Object apply(Object o) {
        // Delegates to the view model's static filter with the incoming list and returns its
        // result as the mapped value.
        return GroupViewModel.filterGroupList((GroupViewModel) this.target, (ArrayList) o);
    }
}
