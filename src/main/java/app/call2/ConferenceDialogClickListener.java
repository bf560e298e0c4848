/*
 * Carries the details of a pending call into a dialog button handler. A press on any button
 * forwards the stored handler, number, context, action and call option, plus the dialog itself, to
 * CallHandler.onBluetoothCallConfirmed.
 */
package app.call2;

import android.content.Context;
import android.content.DialogInterface;

import app.core.ActionType;
import app.core.CallOptions;

public final class ConferenceDialogClickListener implements DialogInterface.OnClickListener {
    public final CallHandler callManager;
    public final String number;
    public final Context context;
    public final ActionType action;
    public final CallOptions callType;

    public ConferenceDialogClickListener(CallHandler callManager, String number, Context context, ActionType action, CallOptions callType) {
        this.callManager = callManager;
        this.number = number;
        this.context = context;
        this.action = action;
        this.callType = callType;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        CallHandler.onBluetoothCallConfirmed(callManager, number, context, action, callType, dialog);
    }
}
