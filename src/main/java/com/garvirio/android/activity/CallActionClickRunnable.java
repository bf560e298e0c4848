/*
 * Replays a call action as a button click on the incoming-call screen. "ACCEPT_CALL_ACTION" clicks
 * the activity's accept button, "REFUSE_CALL_ACTION" clicks the button passed in, and any other
 * string does nothing.
 */
package com.garvirio.android.activity;

import android.widget.ImageButton;

public final class CallActionClickRunnable implements Runnable {
    public final IncomingCallDialogActivity activity;
    public final String action;
    public final ImageButton button;

    public CallActionClickRunnable(IncomingCallDialogActivity activity, String action, ImageButton button) {
        this.activity = activity;
        this.action = action;

        this.button = button;
    }

    @Override
    public final void run() {
        // The stored action must not be null, because equals is called on it. The two strings
        // differ, so at most one click happens per run.
        if (this.action.equals("ACCEPT_CALL_ACTION")) {
            this.activity.acceptCallButton.performClick();
        }
        if (this.action.equals("REFUSE_CALL_ACTION")) {
            this.button.performClick();
        }
    }
}
