package app.tasks;

import com.garvirio.android.activity.AppLockedActivity;
import com.garvirio.android.activity.ContactInfoActivity;

import app.invite.MutualAuthManager;

public final class ResultRunnable implements Runnable {
    public final Object target;
    public final int kind;

    public ResultRunnable(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1:
                AppLockedActivity.updateBodyText((AppLockedActivity) target);
                return;
            case 2:
                ContactInfoActivity.notifyAdapterChanged((ContactInfoActivity) target);
                return;
            default:
                MutualAuthManager.notifyListenersOnStop((MutualAuthManager) target);
        }
    }
}
