/*
 * Dispatches a view click to one of six actions, chosen by the mode fixed at construction. The
 * target object must have the type that mode casts to, or the click throws a ClassCastException.
 * The modes cover moving from the main to the security preferences and showing the registration
 * wizard's abort dialog. They also open the forgot-PIN screen, place a call from the dial pad and
 * open video capture from contact history. Any other mode opens PIN entry on an activity.
 */
package app.ui.listeners;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.contactpicker.DialPadFragment;
import app.core.PinDialogs;
import com.garvirio.android.activity.BaseFragmentActivity;
import com.garvirio.android.activity.ForgotPinActivity;
import com.garvirio.android.activity.preference.MainPreferencesFragment;
import com.garvirio.android.activity.wizard.ConfigurationWizardRegistrationActivity;
import com.garvirio.android.activity.wizard.InsertNewDuressPinIntroActivity;
import com.garvirio.beta.R;
import com.garvirio.mvp_Improved.history.ContactHistoryActivity;
import androidx.navigation.Navigation;

public final class NavigationClickListener implements View.OnClickListener {
    public final int mode;
    public final Object target;

    public NavigationClickListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                Fragment fragment = (MainPreferencesFragment) target;
                // The fragment's view must already exist, since the nav controller is looked up
                // from it.
                Navigation.findNavController(fragment.getView()).navigate(R.id.action_mainPreferencesFragment_to_securityPreferencesFragment);
                break;

            case 1:
                ConfigurationWizardRegistrationActivity.showAbortDialogFor((ConfigurationWizardRegistrationActivity) target);
                break;

            case 2:
                InsertNewDuressPinIntroActivity activity = (InsertNewDuressPinIntroActivity) target;

                Intent intent = BaseFragmentActivity.createIntent(activity, ForgotPinActivity.class);
                activity.startActivity(intent);
                // Finishing the intro activity takes it off the back stack, so Back from the
                // forgot-PIN screen does not return to it.
                activity.finish();
                break;

            case 3:
                DialPadFragment.callFromView((DialPadFragment) target, view);
                break;

            case 4:
                ContactHistoryActivity.openVideoCapture((ContactHistoryActivity) target);
                break;

            default:
                Activity activation = (Activity) target;
                PinDialogs.openInsertPin(activation);
                break;
        }
    }
}
