/*
 * Click listener that dispatches on an action code to five targets. They are loudspeaker toggling
 * during a call, group chat storage permission, navigation to the generic preferences, opening the
 * forgot-PIN screen, and a key-text handler in contact history. Each branch casts the target
 * itself, so the code and the target type must be chosen together.
 */
package app.listeners;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import androidx.navigation.Navigation;

import com.garvirio.android.activity.BaseFragmentActivity;
import com.garvirio.android.activity.CallProgressActivity;
import com.garvirio.android.activity.ForgotPinActivity;
import com.garvirio.android.activity.GroupChatActivity;
import com.garvirio.android.activity.preference.MainPreferencesFragment;
import com.garvirio.android.activity.wizard.ConfirmNewDuressPinActivity;
import com.garvirio.beta.R;
import com.garvirio.mvp_Improved.history.ContactHistoryActivity;

public final class PreferenceClickListener implements android.view.View.OnClickListener {
	public final int action;
	public final Object target;

	public PreferenceClickListener(Object target, int action) {
		this.action = action;
		this.target = target;
	}

	@Override
	public final void onClick(View v) {
		switch (action) {
		case 0:
			CallProgressActivity.toggleLoudspeaker((CallProgressActivity) target);
			return;
		case 1:
			GroupChatActivity.handleStoragePermission((GroupChatActivity) target);
			return;
		case 2: {
			Fragment fragment = (MainPreferencesFragment) target;
			int i = MainPreferencesFragment.DEFAULT_STATE;
			// Requires the fragment's view to be attached under a navigation host whose current
			// destination defines this action.
			Navigation.findNavController(fragment.getView()).navigate(R.id.action_mainPreferencesFragment_to_genericPreferencesFragment);
			return;
		}
		case 3: {
			Context activity = (ConfirmNewDuressPinActivity) target;
			// The duress-PIN screen is not finished, so pressing back from ForgotPinActivity
			// returns to it.
			activity.startActivity(BaseFragmentActivity.createIntent(activity, ForgotPinActivity.class));
			return;
		}
		default:
			// Only this branch passes the clicked view on to its handler.
			ContactHistoryActivity.appendKeyText((ContactHistoryActivity) target, v);
			return;
		}
	}
}
