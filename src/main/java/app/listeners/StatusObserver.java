package app.listeners;

import androidx.lifecycle.Observer;

import app.callstate.CallState;

import com.garvirio.android.activity.CallProgressActivity;
import com.garvirio.android.activity.preference.SecurityPreferencesFragment;

public final class StatusObserver implements Observer {
    public final Object target;
    public final int kind;

    public StatusObserver(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void onChanged(Object status) {
        if (kind == 1) {
            CallProgressActivity.onCallStateChanged((CallProgressActivity) target, (CallState) status);
        } else {
            SecurityPreferencesFragment.refreshHyperlinkSwitch((SecurityPreferencesFragment) target);
        }
    }
}
