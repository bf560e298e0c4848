/*
 * Handles the outgoing dialing state. initDialing stores the target and handlers and stamps the
 * call time. onEnter stops entropy capture, asks music playback to stop and shows call progress.
 * sendInvite builds the offer SDP, adding a crypto attribute when the secured setting is on, and
 * dials. playRingback plays the waiting tone. Leaving the state stops sounds, and a timeout hangs
 * up and returns the registering state.
 */
package app.callstate;

import android.content.Context;
import android.content.Intent;

import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.beta.R;

import java.util.Vector;

import app.call.audio.AppSecurityController;
import app.call.audio.SoundPlayer;
import app.call2.CallInfo;
import app.config.SipAccountSettings;
import app.context.AppPreferences;
import app.dialog.NotificationHelper;
import app.info.AppInfo;
import app.log.Log2;
import app.sdp.CryptoAttribute;
import app.sdp.SdpMessage;
import app.sdpcrypto.CryptoNegotiator;
import app.call.CallHandler;
import app.srtp.CryptoData;

public final class DialingStatus extends CallState {
    private String remoteUri;
    private CallHandler sipCall;
    private app.call2.CallHandler callSession;

    DialingStatus(long timeout, CallStateMachine stateManager) {
        super(1, timeout, stateManager);
    }

    @Override
    public final void onEnter(CallState previousStatus) {
        PrivateDroidApplication.stopEntropyCapture();
        Context context = PrivateDroidApplication.getContext();
        Intent intent = new Intent();
        // Broadcasts the music-service "stop" command so a playing music app stops before call
        // audio begins.
        intent.setAction("com.android.music.musicservicecommand");
        intent.putExtra("command", "stop");
        context.sendBroadcast(intent);
        // Progress lines, in order: the remote target, then the dialing label.
        Vector<String> msg = new Vector<String>(2);
        msg.addElement(this.remoteUri);
        msg.addElement(PrivateDroidApplication.getContext().getResources().getString(R.string.QTN_CALLSTATUS_DIALING_LABEL));
        AppSecurityController.getInstance().getClass();
        AppSecurityController.startCallProgress(msg);
        CallInfo.getInstance().setReceived(false);
    }

    @Override
    public final void onExit(CallState callState) {
        SoundPlayer.getInstance().stopSound();
    }

    @Override
    public final CallState onTimeout() {
        // sipCall is read here, so initDialing must have run before the timeout can fire.
        SoundPlayer.getInstance().stopSound();
        this.sipCall.hangUp();
        return this.stateMachine.registeringState;
    }

    /**
     * In secured mode, fresh crypto data for the 256-bit suite is stored in CallInfo, where
     * ConnectingCallStatus later appends the remote key. Its text is added to the own SDP media as
     * a crypto attribute. In plain mode, the stored crypto data is cleared instead. The SDP is
     * logged with its secrets masked before dialing.
     */
    public final void sendInvite() {
        app.call2.CallHandler localCallHandler;
        SdpMessage ownSdpMessage;
        AppPreferences.getInstance().getSettingsManager().getConfig()
                .getSipAccount()
                .getClass();
        if (SipAccountSettings.isAudioFormatTwo()) {
            AppInfo.getInstance().getClass();
            CryptoData cryptoInfo = CryptoNegotiator.createCryptoData("AES_256_CM_HMAC_SHA1_32");
            CallInfo.getInstance().setCallback(cryptoInfo);
            localCallHandler = this.callSession;
            ownSdpMessage = localCallHandler.getOwnSdp();
            // The attribute value is tag 1 followed by the crypto data's string form.
            ownSdpMessage.getMedia().addCryptoAttribute(new CryptoAttribute("1 " + cryptoInfo));
            CallInfo.getInstance().getClass();
        } else {
            CallInfo.getInstance().setCallback(null);
            localCallHandler = this.callSession;
            ownSdpMessage = localCallHandler.getOwnSdp();
            CallInfo.getInstance().getClass();
        }
        Log2.logAt(Log2.infoLevel, "Initial SDP: \n" + Log2.maskSdpSecrets(ownSdpMessage.toString()));
        // The target is prefixed with "sips:", so remoteUri is expected without a scheme.
        this.sipCall.dial("sips:" + this.remoteUri, ownSdpMessage.toString());
    }

    public final void initDialing(String remoteUri, CallHandler sipCall, app.call2.CallHandler callSession) {
        this.remoteUri = remoteUri;
        this.sipCall = sipCall;
        this.callSession = callSession;
        long currentTime = System.currentTimeMillis();
        CallInfo.getInstance().setTimestamp(currentTime);
    }

    public final String getRemoteUri() {
        return this.remoteUri;
    }

    /**
     * Synchronized on this state. If the tone fails, a toast is shown and the machine moves to
     * disconnecting instead of dialing on in silence.
     */
    public final synchronized void playRingback() {
        try {
            SoundPlayer.getInstance().playRingbackTone();
        } catch (Exception e) {
            Log2.logError("DialingStatus Exception Playing startRingbackTone ", e);
            NotificationHelper.getInstance().showToastFromResId(R.string.BB_TEXT_AUDIO_SUBSYSTEM_ERROR);
            CallStateMachine callState = this.stateMachine;
            callState.setStatusAsync(callState.disconnectingState);
        }
    }
}
