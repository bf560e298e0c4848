/*
 * Ends a call and chooses which state comes next. onEnter closes call screens, stops sound and
 * talking, records a history entry, then hands off to reconnectOrRecover, which queues an offline,
 * idle or registering state. The reconnectPending flag is shared across these steps:
 * requestReconnect sets it, reconnectOrRecover reads it, and onExit clears it, so it only counts
 * if set before that check runs. onTimeout makes the same connection check but ignores the flag.
 * The static helpers show hangup error text and play an error tone.
 */
package app.callstate;

import android.app.Activity;
import android.content.Intent;

import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.android.activity.CallProgressActivity;
import com.garvirio.android.activity.MainActivity;
import com.garvirio.android.activity.SendDtmfActivity;
import com.garvirio.beta.R;

import app.call.audio.AppSecurityController;
import app.call.audio.SoundPlayer;
import app.call2.CallHandler;
import app.call2.CallInfo;
import app.context.PushManager;
import app.crash.SipSettingsHelper;
import app.dialog.NotificationHelper;
import app.contacthistory.ui.HistoryCache;
import app.listeners.BundleExtras;
import app.listeners.CallProgressNotifier;
import app.log.Log2;
import pin.PinManager;

public final class HangingUpStatus extends CallState {
    /**
     * While true, reconnectOrRecover goes to offlineState without checking the SIP connection.
     */
    private boolean reconnectPending;

    HangingUpStatus(long timeout, CallStateMachine stateManager) {
        super(5, timeout, stateManager);
    }

    @Override
    public final void onEnter(CallState previousStatus) {
        // Coming from disconnectingState returns at once, with no teardown and no new state
        // requested.
        if (previousStatus.matches(this.stateMachine.disconnectingState)) {
            Log2.logAt(Log2.warningLevel, "Already in HANGING UP status");
            return;
        }
        // Coming from registeringState skips all UI, sound and history work but still picks the
        // next state.
        if (previousStatus.matches(this.stateMachine.registeringState)) {
            Log2.logAt(Log2.warningLevel, "Already ONLINE status. Skipping HANGING-UP");
            reconnectOrRecover();
            return;
        }
        NotificationHelper notifier = NotificationHelper.getInstance();
        notifier.getClass();
        // The null test short-circuits, so isConnected is only called on an existing connector.
        notifier.showSipNotification(PushManager.getInstance().getSipConnector() != null && PushManager.getInstance().getSipConnector().isConnected());
        this.stateMachine.releaseWifiLock();
        PinManager.getInstance().restartPinCache();
        AppSecurityController.getInstance().getClass();
        Activity activity = PrivateDroidApplication.getCurrentActivity();
        // Only the foreground activity is handled. A DTMF screen is just finished, while a call
        // progress screen first starts MainActivity on tab 0 so the user lands on the main screen.
        if (activity instanceof SendDtmfActivity) {
            activity.finish();
        } else if (activity instanceof CallProgressActivity) {
            Intent intent = new Intent();
            intent.setClass(PrivateDroidApplication.getContext(), MainActivity.class);
            intent.setFlags(268468224);
            intent.putExtra("TAB_INDEX", 0);
            activity.startActivity(intent);
            activity.finish();
        }
        SoundPlayer.getInstance().stopSound();
        CallProgressNotifier.getInstance().setState(R.string.QTN_CALLSTATUS_DISCONNECTING_LABEL);
        CallHandler.getInstance().stopTalking();
        // No history entry is written when the previous state was ringingState.
        if (!previousStatus.matches(this.stateMachine.ringingState)) {
            if (CallInfo.getInstance().isReceived()) {
                HistoryCache.getInstance().recordMissedCall();
            } else {
                HistoryCache.getInstance().recordIncomingCall();
            }
        }
        reconnectOrRecover();
    }

    /**
     * Checks in a fixed order: reconnect flag first, then a missing or disconnected connector,
     * else registering. The request goes through PushManager.callManager, not this.stateMachine.
     * Bundle extras are cleared on every branch, after the state request.
     */
    private void reconnectOrRecover() {
        if (this.reconnectPending) {
            Log2.logAt(Log2.infoLevel, "Reconnect to sip server after call dial fail");
            CallStateMachine callState = PushManager.callManager;
            callState.setStatusAsync(callState.offlineState);
        } else if (PushManager.getInstance().getSipConnector() == null || !PushManager.getInstance().getSipConnector().isConnected()) {
            CallStateMachine callState = PushManager.callManager;
            InvalidLicenseStatus invalidLicenseState = callState.idleState;
            // The license retry is scheduled before the idle state is queued.
            invalidLicenseState.scheduleLicenseRetry();
            callState.setStatusAsync(invalidLicenseState);
        } else {
            CallStateMachine callState = PushManager.callManager;
            callState.setStatusAsync(callState.registeringState);
        }
        BundleExtras.clearExtras();
    }

    @Override
    public final void onExit(CallState callState) {
        // Waits 200 ms, then resets the flag, so a reconnect request never carries over into the
        // next hang-up.
        SipSettingsHelper.sleep(200L);
        this.reconnectPending = false;
        CallProgressNotifier.getInstance().clearPending();
    }

    @Override
    public final CallState onTimeout() {
        // Unlike reconnectOrRecover, this never returns offlineState even if reconnectPending is
        // set. With no connector, it returns idleState after scheduling a license retry.
        SipSettingsHelper.sleep(200L);
        if (PushManager.getInstance().getSipConnector() == null || !PushManager.getInstance().getSipConnector().isConnected()) {
            InvalidLicenseStatus invalidLicenseState = this.stateMachine.idleState;
            invalidLicenseState.scheduleLicenseRetry();
            return invalidLicenseState;
        }
        return this.stateMachine.registeringState;
    }

    /**
     * The message resource is resolved only for the log. The blocking message appears only while
     * CallProgressActivity is showing, but the error tone always plays.
     */
    public static void showHangupError(int qtnResId) {
        Log2.logAt(Log2.infoLevel, "Show hangup error message " + PrivateDroidApplication.getContext().getString(qtnResId));
        AppSecurityController.getInstance().getClass();
        if (AppSecurityController.isActivityShowing(CallProgressActivity.class)) {
            CallProgressNotifier.getInstance().showBlockingHangupMsg(qtnResId);
        }
        SoundPlayer.getInstance().playCallEndErrorTone();
    }

    /**
     * Same as showHangupError, but takes ready-made text instead of a resource id.
     */
    public static void showHangupErrorText(String statusText) {
        Log2.logAt(Log2.infoLevel, "Show hangup error message " + statusText);
        AppSecurityController.getInstance().getClass();
        if (AppSecurityController.isActivityShowing(CallProgressActivity.class)) {
            CallProgressNotifier.getInstance().showBlockingHangupMsg(statusText);
        }
        SoundPlayer.getInstance().playCallEndErrorTone();
    }


    /**
     * Has effect only if called before reconnectOrRecover runs in this state.
     */
    public final void requestReconnect() {
        this.reconnectPending = true;
    }
}
