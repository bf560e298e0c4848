/*
 * When run, refreshes the main screen's call fragment for kind 0, or marks a message read for any
 * other kind, casting the stored activity to match.
 */
package app.listeners;

import com.garvirio.android.activity.BaseFragmentActivity;
import com.garvirio.android.activity.MainActivity;
import com.garvirio.android.activity.MessageInfoActivity;

public final class ActivityOpenRunnable implements Runnable {
	public final int kind;
	public final BaseFragmentActivity target;

	public ActivityOpenRunnable(BaseFragmentActivity t, int k) {
		kind = k;
		target = t;
	}

	@Override
	public void run() {
		switch (kind) {
		case 0:
			MainActivity.refreshCallFragment((MainActivity)target);
			return;
		default:
			MessageInfoActivity.onMessageRead((MessageInfoActivity)target);
			return;
		}
	}
}
