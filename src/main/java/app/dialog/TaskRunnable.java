package app.dialog;

import app.call2.SipConnector;
import app.invite.MutualAuthManager;

/** 1: one pass of the SIP connector's register loop; 2: tells the mutual-TLS listeners the flow has ended. */
public final class TaskRunnable implements Runnable {

    private final Object target;
    private final int kind;

    public TaskRunnable(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1) {
            SipConnector.runRegisterLoop((SipConnector) target);
        } else {
            MutualAuthManager.notifyListenersOnStop((MutualAuthManager) target);
        }
    }
}
