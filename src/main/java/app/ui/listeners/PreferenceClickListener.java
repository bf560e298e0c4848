/*
 * Dispatches a view click by the mode fixed at construction. The target is typed as a context-menu
 * listener because fragments and dialogs both implement that interface, so one field can hold
 * either; each mode casts it to the type it needs. The modes handle the biometric setting on the
 * access screen, navigation from main to call preferences and calling the dial pad number. Any
 * other mode dismisses a dialog.
 */
package app.ui.listeners;

import android.app.AlertDialog;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.garvirio.android.activity.BaseFragmentActivity;
import app.contactpicker.DialPadFragment;
import app.listeners.PreferenceActionListener;
import com.garvirio.android.activity.preference.AccessPreferencesFragment;
import com.garvirio.android.activity.preference.MainPreferencesFragment;
import com.garvirio.android.activity.preference.PreferenceDialogClickListener;
import com.garvirio.android.activity.wizard.EnableBiometricIntroActivity;
import com.garvirio.beta.R;
import pin.PinManager;
import androidx.navigation.Navigation;

public final class PreferenceClickListener implements View.OnClickListener {
    public final int mode;
    public final View.OnCreateContextMenuListener target;

    public PreferenceClickListener(View.OnCreateContextMenuListener target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                AccessPreferencesFragment fragment = (AccessPreferencesFragment) target;

                PinManager pinManager = PinManager.getInstance();
                // When biometrics can be used, the press needs confirmation through the
                // disable-biometric dialog; otherwise the biometric setup intro starts instead.
                if (pinManager.canUseBiometric(fragment.getContext())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext(), R.style.DefaultAlertDialogTheme);
                    builder.setMessage(fragment.getString(R.string.DISABLE_BIOMETRIC_AUTHENTICATION_BODY))
                            .setCancelable(false)
                            .setPositiveButton(R.string.QTN_OK, new PreferenceActionListener(fragment, 1))
                            .setNegativeButton(R.string.QTN_CANCEL, new PreferenceDialogClickListener(fragment, 0));

                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    fragment.startActivity(BaseFragmentActivity.createIntent(fragment.getContext(), EnableBiometricIntroActivity.class));
                    // Finishes the host activity so it is not left behind the intro screen.
                    fragment.requireActivity().finish();
                }
                break;

            case 1:
                Fragment fragment2 = (MainPreferencesFragment) target;

                Navigation.findNavController(fragment2.getView()).navigate(R.id.action_mainPreferencesFragment_to_callPreferencesFragment);
                break;

            case 2:
                DialPadFragment.callNumber((DialPadFragment) target);
                break;

            default:
                ((AlertDialog) target).dismiss();
                break;
        }
    }
}
