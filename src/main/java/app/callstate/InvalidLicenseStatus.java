/*
 * State id 8, whose delay and follow-up are set by its schedule methods, usually just before the
 * machine switches to it. Entering disconnects SIP with goOffline as the callback. On timeout,
 * recovery step 2 returns the registering state, step 1 exits the app, and any other value returns
 * null.
 */
package app.callstate;

import app.config.ConnectionSettings;
import app.context.AppPreferences;
import app.context.PushManager;
import app.license.LicenseManager;
import app.log.Log2;

public final class InvalidLicenseStatus extends CallState {
    /**
     * Returned by getTimeout in place of the base timeout; it is 0 after reset.
     */
    private long timeoutMs;
    private int recoveryStep = 0;

    InvalidLicenseStatus(CallStateMachine stateManager) {
        super(8, 0L, stateManager);
    }

    @Override
    public final void onEnter(CallState callState) {
        if (PushManager.getInstance().getSipConnector() != null) {
            // When the disconnect finishes, goOffline runs as its callback.
            PushManager.getInstance().getSipConnector().disconnect2(this::goOffline);
        }
    }

    @Override
    public final void onExit(CallState callState) {
    }

    @Override
    public final CallState onTimeout() {
        int step = this.recoveryStep;
        if (step != 1) {
            if (step != 2) {
                return null;
            }
            return this.stateMachine.registeringState;
        }
        PushManager.getInstance().getClass();
        PushManager.exitApp();
        return null;
    }

    @Override
    public final long getTimeout() {
        return this.timeoutMs;
    }

    /**
     * Grace-period state 2 schedules a license retry so registering follows; any other state
     * resets to a zero timeout and step 0.
     */
    public final InvalidLicenseStatus goOffline() {
        Log2.logAt(Log2.infoLevel, "goOfflineWithInvalidLicense");
        if (LicenseManager.getInstance().getGracePeriodState() == 2) {
            Log2.logAt(Log2.infoLevel, "goOfflineWithInvalidLicense - reconnect and check License status");
            scheduleLicenseRetry();
            return this;
        }
        Log2.logAt(Log2.infoLevel, "goOfflineWithInvalidLicense - standBy");
        reset();
        return this;
    }

    /**
     * 500 ms, then registering.
     */
    public final void scheduleFastRetry() {
        this.timeoutMs = 500;
        this.recoveryStep = 2;
    }

    public final void scheduleLicenseRetry() {
        AppPreferences.getInstance().getSettingsManager().getConfig().getConnectionSettings().getClass();
        // The re-registration frequency in seconds is converted to milliseconds; for example, 60
        // becomes 60000 ms before the move to registering.
        this.timeoutMs = ConnectionSettings.getReRegFrequency() * 1000;
        this.recoveryStep = 2;
    }

    public final void reset() {
        this.timeoutMs = 0;
        this.recoveryStep = 0;
    }
}
