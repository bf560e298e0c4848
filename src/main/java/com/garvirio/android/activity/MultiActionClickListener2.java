/*
 * Click handler shared by several screens. actionId picks the branch and target is cast to the
 * screen type that branch expects, so a mismatched pair throws ClassCastException. The branches
 * type on the group chat's on-screen keyboard, delete a character, close a call, relaunch the
 * splash screen, dismiss a duplicate dialog, or navigate in the preferences. Others start the
 * connection test or the duress PIN setup, place a call from the dial pad, or toggle a contact
 * history keyboard's case.
 */
package com.garvirio.android.activity;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.contactpicker.DialPadFragment;
import app.core.NetworkUtils;
import app.messaging.ThreadViewModel;
import androidx.navigation.Navigation;
import com.garvirio.android.activity.preference.MainPreferencesFragment;
import com.garvirio.android.activity.wizard.ConnectionWizardTestActivity;
import com.garvirio.android.activity.wizard.ConnectionWizardTestStartActivity;
import com.garvirio.android.activity.wizard.InsertNewDuressPinActivity;
import com.garvirio.android.activity.wizard.InsertNewDuressPinIntroActivity;
import com.garvirio.beta.R;
import com.garvirio.mvp_Improved.history.ContactHistoryActivity;

public final class MultiActionClickListener2 implements View.OnClickListener {
    public final int actionId;
    public final Object target;

    public MultiActionClickListener2(Object target, int actionId) {
        this.actionId = actionId;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (actionId) {
            case 0:
                GroupChatActivity groupChatActivity = (GroupChatActivity) target;
                int i2 = GroupChatActivity.FLAG_NONE;
                TextView chatTextView = (TextView) groupChatActivity.findViewById(R.id.contact_history_chat_text_view);
                int lineCount = chatTextView.getLineCount();
                String currentText = chatTextView.getText().toString();
                // An empty field with upper-case keys switches back to lower case after the first letter
                boolean shiftAfterInput = currentText.length() == 0 && ((Button) groupChatActivity.findViewById(R.id.button_a)).getText().toString().equals("A");
                // The clicked view must be a Button, and its label is the text that gets typed.
                String typed = (String) ((Button) view).getText();
                String text = chatTextView.getText().toString();
                groupChatActivity.viewModel.getClass();
                // The new text is the old text passed through stripTrailingMark, then the typed
                // label, then a fixed trailing character.
                chatTextView.setText(ThreadViewModel.stripTrailingMark(text).concat(typed).concat("\u20ec"));
                int lineCount2 = chatTextView.getLineCount();
                if (shiftAfterInput) {
                    groupChatActivity.findViewById(R.id.button_shift).performClick();
                }
                // Compares line counts before and after the edit. Once the text is past six lines
                // and has gained a line, the view scrolls by one line height so the new line stays
                // in view. Example: going from 6 to 7 lines scrolls, but staying at 7 does not.
                if (lineCount2 > 6 && lineCount2 != lineCount) {
                    chatTextView.scrollBy(0, chatTextView.getLineHeight());
                    return;
                }
                return;
            case 1:
                IncomingCallDialogActivity.closeCallFromListener((IncomingCallDialogActivity) target);
                return;
            case 2:
                LicenseStatusActivity licenseStatusActivity = (LicenseStatusActivity) target;
                Intent splashIntent = BaseFragmentActivity.createIntent(licenseStatusActivity, SplashScreenActivity.class);
                // The splash intent is launched through the activity's result launcher, not
                // through startActivity.
                licenseStatusActivity.activityLauncher.launch(splashIntent);
                return;
            case 3:
                MainActivity.dismissDuplicateDialog((MainActivity) target);
                return;
            case 4:
                TextView textView = (TextView) target;
                // Acts as a backspace on the target TextView by removing its last character; an
                // empty text is left as is.
                if (textView.getText().toString().length() != 0) {
                    textView.setText(textView.getText().toString().substring(0, textView.getText().length() - 1));
                    return;
                }
                return;
            case 5:
                Fragment fragment = (MainPreferencesFragment) target;
                Navigation.findNavController(fragment.getView()).navigate(R.id.action_mainPreferencesFragment_to_accessPreferencesFragment);
                return;
            case 6:
                ConnectionWizardTestStartActivity wizardStartActivity = (ConnectionWizardTestStartActivity) target;
                // Without a network connection, a short toast is shown and the wizard stays on its
                // start screen.
                if (NetworkUtils.isNetworkAvailable(wizardStartActivity)) {
                    wizardStartActivity.startActivity(BaseFragmentActivity.createIntent(wizardStartActivity, ConnectionWizardTestActivity.class));
                    // Finishing removes the start screen, so going back from the test does not
                    // return to it.
                    wizardStartActivity.finish();
                } else {
                    Toast.makeText(wizardStartActivity, R.string.ERROR_INTERNET_MISSING, 0).show();
                }
                return;
            case 7:
                InsertNewDuressPinIntroActivity duressIntroActivity = (InsertNewDuressPinIntroActivity) target;
                duressIntroActivity.startActivity(BaseFragmentActivity.createIntent(duressIntroActivity, InsertNewDuressPinActivity.class));
                // Same pattern: the intro screen is finished once the duress PIN screen has been
                // started.
                duressIntroActivity.finish();
                return;
            case 8:
                DialPadFragment.callFromView((DialPadFragment) target, view);
                return;
            default:
                ContactHistoryActivity.bindKeyboardCase((ContactHistoryActivity) target);
                return;
        }
    }
}
