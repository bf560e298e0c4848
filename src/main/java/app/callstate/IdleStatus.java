/*
 * Idle state with id 0 and zero timeout, whose onTimeout returns itself. Entering always stops
 * sounds and then returns early on self re-entry. Call audio is stopped unless the previous state
 * was disconnecting or dialing. Coming from registering or from the machine's idleState, it tells
 * the message handler that SIP is available and refreshes the license when the grace-period state
 * is 2.
 */
package app.callstate;

import app.call.audio.SoundPlayer;
import app.call2.CallHandler;
import app.context.PushManager;
import app.license.LicenseManager;
import app.messaging2.MessageHandler;

public final class IdleStatus extends CallState {

    public IdleStatus(CallStateMachine stateManager) {
        super(0, 0L, stateManager);
    }

    @Override
    public final void onEnter(CallState previousStatus) {
        SoundPlayer.getInstance().stopSound();

        if (previousStatus.matches(this)) {
            return;
        }

        if (!previousStatus.matches(PushManager.callManager.disconnectingState) &&
            !previousStatus.matches(PushManager.callManager.dialingState)
        ) {
            CallHandler.getInstance().stopTalking();
        }

        // The machine's idleState is the InvalidLicenseStatus instance, not this class, so this
        // condition covers arrival from that state.
        if (previousStatus.matches(PushManager.callManager.registeringState) ||
            previousStatus.matches(PushManager.callManager.idleState)
        ) {
            MessageHandler.getInstance().onSipConnectionAvailable();
            if (LicenseManager.getInstance().getGracePeriodState() == 2) {
                LicenseManager.getInstance().refreshLicenseAfterGracePeriod();
            }
        }
    }

    @Override
    public final void onExit(CallState callState) {
    }

    @Override
    public final CallState onTimeout() {
        return this;
    }
}
