/*
 * Observes view-model values and an activity result for three wizard screens, with kind choosing
 * the observer branch. Kind 0 reads a map from an activity class to its extras, opens that screen
 * and acts on the finish and mutual-authentication flags. Other kinds show a non-cancelable
 * warning dialog with the observed text. Activity results always finish the OTP check screen,
 * whatever the kind or the result. The stored activity is cast per branch, so it must be the
 * screen that matches the kind and the callback type.
 */
package app.wizard.callbacks;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;

import com.garvirio.android.activity.BaseFragmentActivity;
import com.garvirio.android.activity.wizard.AutomaticActivationWizardActivity;
import com.garvirio.android.activity.wizard.ConfigurationWizardRegistrationActivity;
import com.garvirio.android.activity.wizard.SelfRegistrationCheckOtpActivity;
import com.garvirio.beta.R;

import java.util.Map;

import app.invite.MutualAuthManager;
import app.listeners.ClickDispatcher2;

public final class WizardResultCallback implements Observer, ActivityResultCallback {
    public final int kind;
    public final AppCompatActivity activity;

    public WizardResultCallback(AppCompatActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object value) {
        switch (this.kind) {
            case 0: {
                AutomaticActivationWizardActivity automaticActivationWizardActivity = (AutomaticActivationWizardActivity) this.activity;
                Map hashMap = (Map) value;
                int i = AutomaticActivationWizardActivity.DEFAULT_FLAG;
                automaticActivationWizardActivity.getClass();
                // A null map means nothing to open, so no navigation happens.
                if (hashMap != null) {
                    // The first entry maps the activity class to open onto its extras.
                    Bundle bundle = (Bundle) hashMap.values().toArray()[0];
                    // Only index 0 of the keys and of the values is read, so only the first entry
                    // is used. An empty map throws an index exception here.
                    Class next = (Class) hashMap.keySet().toArray()[0];
                    // A null class skips starting a screen, but the bundle flags are still
                    // checked, so the screen can just finish.
                    if (next != null) {
                        Intent createIntent = BaseFragmentActivity.createIntent(automaticActivationWizardActivity, next);
                        createIntent.putExtras(bundle);
                        automaticActivationWizardActivity.startActivity(createIntent);
                    }
                    // A FINISH_ACTIVITY flag set to true closes this screen after the next one has
                    // started.
                    if (bundle.containsKey("FINISH_ACTIVITY") && bundle.getBoolean("FINISH_ACTIVITY")) {
                        automaticActivationWizardActivity.finish();
                    }
                    // Only the key's presence matters, not its value. It starts mutual
                    // authentication with argument 1.
                    if (bundle.containsKey("SSL_MA_NEEDED_KEY")) {
                        MutualAuthManager.getInstance().startAuthentication(1);
                        return;
                    }
                    return;
                }
                return;
            }
            default: {
                ConfigurationWizardRegistrationActivity configurationWizardRegistrationActivity = (ConfigurationWizardRegistrationActivity) this.activity;
                String str = (String) value;
                int i = ConfigurationWizardRegistrationActivity.DEFAULT_FLAG;
                configurationWizardRegistrationActivity.getClass();
                // A null or empty message shows no dialog.
                if (!TextUtils.isEmpty(str)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(configurationWizardRegistrationActivity);
                    View view = configurationWizardRegistrationActivity.getLayoutInflater().inflate(R.layout.generic_alert_layout, null);
                    ((TextView) view.findViewById(R.id.alert_title)).setText(R.string.QTN_WARNING_DIALOG_TITLE);
                    builder.setView(view);
                    builder.setCancelable(false);
                    AlertDialog create = builder.create();
                    ((TextView) view.findViewById(R.id.alert_text)).setText(str);
                    ((Button) view.findViewById(R.id.alert_confirm_btn)).setOnClickListener(new ClickDispatcher2(5, configurationWizardRegistrationActivity, create));
                    // The dialog can be closed only through its button, because it is not
                    // cancelable.
                    create.show();
                    Rect rect = new Rect();
                    if (configurationWizardRegistrationActivity.getWindow() != null) {
                        configurationWizardRegistrationActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                        if (create.getWindow() != null) {
                            // The width is 80% of the visible frame, applied after show(). For
                            // example, a frame 1440 pixels wide gives a 1152-pixel dialog, and the
                            // height keeps its current value.
                            create.getWindow().setLayout((int) (((float) rect.width()) * 0.8f), create.getWindow().getAttributes().height);
                            create.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
        }
    }

    @Override
    public final void onActivityResult(Object value) {
        SelfRegistrationCheckOtpActivity selfRegistrationCheckOtpActivity = (SelfRegistrationCheckOtpActivity) this.activity;
        ActivityResult activityResult = (ActivityResult) value;
        int i = SelfRegistrationCheckOtpActivity.DEFAULT_STATE;
        // The result's contents are not inspected. Any return from the launched screen finishes
        // this one.
        selfRegistrationCheckOtpActivity.finish();
    }
}
