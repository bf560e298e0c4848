/*
 * Handles a dialog button by shutting the app down completely. It finishes the owning activity,
 * wipes every stored preference, stops the SIP service, closes all activities of the task and then
 * ends the process.
 */
package com.garvirio.android.activity.wizard;

import android.content.Context;
import android.content.DialogInterface;

import app.context.AppPreferences;
import app.context.PushManager;

import com.garvirio.android.PrivateDroidApplication;

/* Click listener for PIN change dialog. */
public final class ConfirmNewDuressPinExitListener implements DialogInterface.OnClickListener {

    public final ConfirmNewDuressPinActivity.PinTextWatcher owner;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ConfirmNewDuressPinActivity.PinTextWatcher owner = this.owner;
        owner.activity.finish();
        AppPreferences preferences = AppPreferences.getInstance();
        preferences.clearAll();
        PushManager pushManager = PushManager.getInstance();
        Context appContext = PrivateDroidApplication.getContext();
        pushManager.getClass();
        // The SIP service is stopped before System.exit because nothing after that call runs.
        PushManager.stopSipService(appContext);
        owner.activity.finishAffinity();
        System.exit(0);
    }

    public ConfirmNewDuressPinExitListener(ConfirmNewDuressPinActivity.PinTextWatcher owner) {
        this.owner = owner;
    }
}
