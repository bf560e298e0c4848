package tasks;

import com.garvirio.android.activity.BaseFragmentActivity;
import com.garvirio.android.activity.wizard.ConnectionWizardTestActivity;
import com.garvirio.android.activity.wizard.ConnectionWizardTestEndActivity;
import com.garvirio.android.activity.wizard.ConnectionWizardTestFailureActivity;

// Mode 1: after the connection tests, opens the passed or the failed screen.
public final class DelayedResultRunnable implements Runnable {
	private final int mode;
	private final Object target;
	private final Object value;

	public DelayedResultRunnable(int mode, Object target, Object value) {
		this.mode = mode;
		this.target = target;
		this.value = value;
	}

	@Override
	public final void run() {
		if (mode == 1) {
			ConnectionWizardTestActivity activity = (ConnectionWizardTestActivity) target;
			Class<?> next = Boolean.TRUE.equals(value) ? ConnectionWizardTestEndActivity.class
					: ConnectionWizardTestFailureActivity.class;
			activity.startActivity(BaseFragmentActivity.createIntent(activity, next));
			activity.finish();
		}
	}
}
