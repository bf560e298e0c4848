/*
 * Waits after a lost connection, with id 6 and a 60-second timeout. On entry, unless re-entered
 * from itself, it starts a SIP reconnect. In grace-period state 2 it first refreshes the license
 * and passes 10000 to reconnect2 instead of 0. On timeout it hands over to the
 * InvalidLicenseStatus, which returns to registering after 500 ms in the foreground or after the
 * re-registration interval otherwise.
 */
package app.callstate;

import app.context.PushManager;
import app.core.ForegroundTracker;
import app.license.LicenseManager;
import app.log.Log2;

public final class TimeoutStatus extends CallState {
    TimeoutStatus(CallStateMachine stateManager) {
        super(6, 60000L, stateManager);
    }

    @Override
    public final void onEnter(CallState callState) {
        if (callState.matches(this)) {
            return;
        }

        if (LicenseManager.getInstance().getGracePeriodState() == 2) {
            LicenseManager.getInstance().refreshLicenseAfterGracePeriod();
            PushManager.getInstance().getSipConnector().reconnect2(10000);
        } else {
            PushManager.getInstance().getSipConnector().reconnect2(0);
        }
    }

    @Override
    public final void onExit(CallState callState) {
    }

    @Override
    public final CallState onTimeout() {
        // To schedule a consecutive timeout, return the next timeout status
        if (ForegroundTracker.getInstance().isInForeground()) {
            Log2.logAt(Log2.infoLevel, "Timeout but foreground -->reconnect");
            InvalidLicenseStatus invalidLicenseState = PushManager.callManager.idleState;
            invalidLicenseState.scheduleFastRetry();
            return invalidLicenseState;
        }
        InvalidLicenseStatus invalidLicenseState = PushManager.callManager.idleState;
        invalidLicenseState.scheduleLicenseRetry();
        return invalidLicenseState;
    }
}
