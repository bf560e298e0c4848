/*
 * Executor task that resumes the held secure call and hides the on-hold popup; the call state
 * listener submits it when a cellular call returns to idle.
 */
package com.garvirio.android.receiver;

import app.call2.CallHandler;
import app.executor.NamedTask;
import app.log.Log2;

final class ResumeSecureCallAction extends NamedTask {

    @Override
    public final String getTaskName() {
        return "PGSMPhoneStateListener.resumeSecureCall";
    }

    @Override
    public final void doWork() {
        Log2.logAt(Log2.warningLevel, "PGSMPhoneStateListener - Resume secureCall");
        CallHandler.getInstance().resumeHeldCall();
        CallHandler.getInstance().showOnHoldPopup(false);
    }
}
