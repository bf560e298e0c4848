package app.observers;

import androidx.lifecycle.Observer;

import com.garvirio.android.activity.IncomingCallDialogActivity;

import app.context.PushManager;

public final class CallStateObserver implements Observer {
    public final IncomingCallDialogActivity activity;
    public final int kind;

    public CallStateObserver(IncomingCallDialogActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onChanged(Object state) {
        if (state != null && state != PushManager.callManager.ringingState && state != PushManager.callManager.connectingState) {
            activity.finish();
        }
    }
}
