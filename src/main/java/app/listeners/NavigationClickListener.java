/*
 * Click listener shared by five screens. The action code picks the type the target is cast to and
 * what the click does. One branch navigates from the main preferences to the message preferences.
 * Another leaves the biometric intro for the splash screen. The others call static handlers on
 * CallProgressActivity, MainActivity and PermissionActivity.
 */
package app.listeners;

import android.view.View;

import androidx.fragment.app.Fragment;

import androidx.navigation.Navigation;

import com.garvirio.android.activity.BaseFragmentActivity;
import com.garvirio.android.activity.CallProgressActivity;
import com.garvirio.android.activity.MainActivity;
import com.garvirio.android.activity.SplashScreenActivity;
import com.garvirio.android.activity.preference.MainPreferencesFragment;
import com.garvirio.android.activity.wizard.EnableBiometricIntroActivity;
import com.garvirio.android.activity.wizard.PermissionActivity;
import com.garvirio.beta.R;

public final class NavigationClickListener implements android.view.View.OnClickListener {
	public final int action;
	public final Object target;

	public NavigationClickListener(Object target, int action) {
		this.action = action;
		this.target = target;
	}

	@Override
	public final void onClick(View v) {
		switch (action) {
		case 0:
			CallProgressActivity.resetSpeakerAndRefresh((CallProgressActivity) target);
			return;
		case 1:
			MainActivity.dismissSelfRegistrationDialog((MainActivity) target);
			return;
		case 2: {
			Fragment fragment = (MainPreferencesFragment) target;
			int i = MainPreferencesFragment.DEFAULT_STATE;
			// The fragment's view must exist and sit inside a navigation host, and the action must
			// be valid from the current destination; otherwise the navigation call throws.
			Navigation.findNavController(fragment.getView()).navigate(R.id.action_mainPreferencesFragment_to_messagePreferencesFragment);
			return;
		}
		case 3: {
			EnableBiometricIntroActivity activity = (EnableBiometricIntroActivity) target;
			activity.getClass();
			activity.startActivity(BaseFragmentActivity.createIntent(activity, SplashScreenActivity.class));
			// Finishing after the start removes the intro from the back stack, so pressing back on
			// the splash screen does not return to it.
			activity.finish();
			return;
		}
		default:
			PermissionActivity.continueOrRequest((PermissionActivity) target);
			return;
		}
	}
}
