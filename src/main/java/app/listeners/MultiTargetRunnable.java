/*
 * Dispatches on kind when run: 0 calls LicenseStatusActivity.onLicenseChecked, 1 scrolls contact
 * history to its last item, 2 notifies MutualAuthManager listeners of stop, and any other value
 * runs target itself as a Runnable.
 */
package app.listeners;

import com.garvirio.android.activity.LicenseStatusActivity;
import com.garvirio.mvp_Improved.history.ContactHistoryActivity;

import app.invite.MutualAuthManager;

public final class MultiTargetRunnable implements Runnable {
	public final int kind;
	public final Object target;

	public MultiTargetRunnable(Object t, int k) {
		kind = k;
		target = t;
	}

	public void run() {
		switch (kind) {
		case 0:
			LicenseStatusActivity.onLicenseChecked((LicenseStatusActivity)target); return;
		case 1:
			ContactHistoryActivity.scrollToLastItem((ContactHistoryActivity)target); return;
		case 2:
			MutualAuthManager.notifyListenersOnStop((MutualAuthManager)target);
			break;
		default:
			((Runnable) target).run();
			break;
		}
	}
}
