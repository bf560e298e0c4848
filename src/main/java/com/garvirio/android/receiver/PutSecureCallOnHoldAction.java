/*
 * Executor task that holds the current secure call and shows the on-hold popup; the call state
 * listener submits it when a cellular call starts.
 */
package com.garvirio.android.receiver;

import app.call2.CallHandler;
import app.executor.NamedTask;
import app.log.Log2;

final class PutSecureCallOnHoldAction extends NamedTask {

    @Override
    public final String getTaskName() {
        return "PGSMPhoneStateListener.putSecureCallOnHold";
    }

    @Override
    public final void doWork() {
        Log2.logAt(Log2.warningLevel, "PGSMPhoneStateListener - Put secureCall onHold");
        CallHandler.getInstance().holdCall();
        CallHandler.getInstance().showOnHoldPopup(true);
    }
}
