package com.garvirio.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import app.call2.CallInfo;

final class CallHangupReceiver extends BroadcastReceiver {
    final CallProgressActivity activity;

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent.getBooleanExtra("hookoff", false)) {
            CallProgressActivity.handleHookOff(this.activity);
        } else if (this.activity.finishRequested && CallInfo.getInstance().getCallType() != 5) {
            Toast.makeText(context, "Hangup ...", 0).show();
            this.activity.callViewModel.onUserHangUp();
        }
    }

    CallHangupReceiver(CallProgressActivity callProgressActivity) {
        this.activity = callProgressActivity;
    }
}
