package com.garvirio.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garvirio.android.activity.preference.GenericPreferencesFragment;
import com.garvirio.android.activity.preference.PreferenceDialogClickListener;
import com.garvirio.android.activity.wizard.AutomaticActivationWizardActivity;
import com.garvirio.android.activity.wizard.ConfigurationWizardIntroActivity;
import com.garvirio.android.activity.wizard.ConnectionWizardTestFailureActivity;
import com.garvirio.android.activity.wizard.InsertNewDuressPinActivity;
import com.garvirio.beta.R;
import com.garvirio.mvp_Improved.history.ContactHistoryActivity;

import app.context.AppPreferences;
import app.context.PushManager;
import app.config.ServerUrls;
import app.log.Log2;
import app.messaging.ThreadViewModel;
import app.core.ActivationHelper;
import app.ui.listeners.GenericDialogClickListener;
import app.callback.RegistrationSettings;

public final class ActivityClickListener implements View.OnClickListener {
    public final int kind;
    public final View.OnCreateContextMenuListener target;

    public ActivityClickListener(View.OnCreateContextMenuListener onCreateContextMenuListener, int i) {
        this.kind = i;
        this.target = onCreateContextMenuListener;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                CallProgressActivity.onActionClick((CallProgressActivity) this.target);
                return;
            case 1:
                EulaActivity eulaActivity = (EulaActivity) this.target;
                int eulaMode = EulaActivity.NOT_SET;
                eulaActivity.getClass();
                AppPreferences.getInstance().getSettingsManager().getClass();
                ServerUrls.setFirstLaunch(false);
                AppPreferences.getInstance().getSettingsManager().getRegistrationSettings().getClass();
                RegistrationSettings.saveRegisteredImsi();
                Intent createIntent = BaseFragmentActivity.createIntent(eulaActivity, SplashScreenActivity.class);
                eulaActivity.resultLauncher.launch(createIntent);
                return;
            case 2:
                GroupChatActivity groupChatActivity = (GroupChatActivity) this.target;
                int chatMode = GroupChatActivity.MODE_NONE;
                TextView textView = (TextView) groupChatActivity.findViewById(R.id.contact_history_chat_text_view);
                String ff = ThreadViewModel.stripTrailingMark(textView.getText().toString());
                if (ff.length() > 0) {
                    ff = ff.substring(0, ff.length() - 1);
                }
                textView.setText(ff.concat("\u20ec"));
                if (ff.length() == 0 && ((Button) groupChatActivity.findViewById(R.id.button_a)).getText().toString().equals("a")) {
                    groupChatActivity.findViewById(R.id.button_shift).performClick();
                    return;
                }
                return;
            case 3:
                AlertDialog alertDialog = (AlertDialog) this.target;
                int pinMode = InsertPinActivity.REQUEST_NONE;
                alertDialog.dismiss();
                return;
            case 4:
                GenericPreferencesFragment genericPreferencesFragment = (GenericPreferencesFragment) this.target;
                int prefsMode = GenericPreferencesFragment.MODE_NONE;
                genericPreferencesFragment.getClass();
                AlertDialog.Builder builder = new AlertDialog.Builder(genericPreferencesFragment.getContext(), R.style.DefaultAlertDialogTheme);
                builder.setMessage(R.string.BB_TEXT_SETTINGS_RESET_TO_DEFAULT).setCancelable(false).setPositiveButton(R.string.QTN_OK, new PreferenceDialogClickListener(genericPreferencesFragment, 1)).setNegativeButton(R.string.QTN_CANCEL, new GenericDialogClickListener(0));
                builder.create().show();
                return;
            case 5:
                AutomaticActivationWizardActivity.finishActivation((AutomaticActivationWizardActivity) this.target);
                return;
            case 6:
                ConfigurationWizardIntroActivity.showExitDialogFor((ConfigurationWizardIntroActivity) this.target);
                return;
            case 7:
                ConnectionWizardTestFailureActivity connectionWizardTestFailureActivity = (ConnectionWizardTestFailureActivity) this.target;
                int wizardMode = ConnectionWizardTestFailureActivity.RESULT_NONE;
                connectionWizardTestFailureActivity.getClass();
                try {
                    AppPreferences.getInstance().resetSettings();
                    AppPreferences.getInstance().resetConnection();
                } catch (Exception e) {
                    Log2.logError(e.getMessage(), e);
                }
                connectionWizardTestFailureActivity.finish();
                PushManager.getInstance().getClass();
                PushManager.exitApp();
                return;
            case 8:
                InsertNewDuressPinActivity insertNewDuressPinActivity = (InsertNewDuressPinActivity) this.target;
                insertNewDuressPinActivity.getClass();
                insertNewDuressPinActivity.startActivity(BaseFragmentActivity.createIntent(insertNewDuressPinActivity, ForgotPinActivity.class));
                insertNewDuressPinActivity.finish();
                return;
            case 9:
                ContactHistoryActivity.openLocationPicker((ContactHistoryActivity) this.target);
                return;
            default:
                ActivationHelper.stopAudioRecording((Activity) this.target);
                return;
        }
    }
}
