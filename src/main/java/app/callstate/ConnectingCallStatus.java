/*
 * Moves a call from the dialing or ringing state into a connected call. onEnter accepts only those
 * two predecessors, updates the progress UI when answering, and then uses a SIP account setting to
 * pick a path. The secured path (secureCall) negotiates an SRTP crypto suite from the remote SDP
 * and then moves the machine to the securing state. The plain path (connectCall) starts audio
 * without negotiation. Both paths record in the shared CallInfo singleton whether the call was
 * received. setup must run before onEnter because both paths read the fields it fills, and every
 * failure goes through abortCall into the disconnecting state.
 */
package app.callstate;

import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.beta.R;

import java.util.Vector;
import java.util.logging.Level;

import app.call.audio.AppSecurityController;
import app.call2.CallInfo;
import app.config.SipAccountSettings;
import app.context.AppPreferences;
import app.context.PushManager;
import app.info.AppInfo;
import app.listeners.CallProgressNotifier;
import app.log.Log2;
import app.sdp.CryptoAttribute;
import app.sdp.KeyParameter;
import app.sdp.MediaDescription;
import app.sdp.MediaField;
import app.sdp.SdpMessage;
import app.sdpcrypto.CryptoNegotiator;
import app.call.CallHandler;
import address.NameAddress;
import app.srtp.CryptoData;
import app.srtp.SrtpKey;

public final class ConnectingCallStatus extends CallState {
    private NameAddress sdpSession;
    private String remoteUri;
    private CallHandler sipCall;
    private app.call2.CallHandler callSession;

    /**
     * State id 3 with the caller's timeout; onTimeout sends the machine to the disconnecting
     * state.
     */
    ConnectingCallStatus(long timeout, CallStateMachine stateManager) {
        super(3, timeout, stateManager);
    }

    public final void setup(CallHandler sipCall, NameAddress sdpSession, String remoteUri, app.call2.CallHandler callSession) {
        this.sipCall = sipCall;
        this.remoteUri = remoteUri;
        this.callSession = callSession;
        this.sdpSession = sdpSession;
    }

    /**
     * Static so it can be called from any failure point. It sets end-call status 4 in CallInfo,
     * shows the reason as hangup text, and requests the disconnecting state on the global machine
     * held by PushManager, not on this.stateMachine.
     */
    private static void abortCall(String reason) {
        CallInfo.getInstance().setEndCallStatus(4);
        PushManager.callManager.disconnectingState.getClass();
        HangingUpStatus.showHangupErrorText(reason);
        CallStateMachine callState = PushManager.callManager;
        callState.setStatusAsync(callState.disconnectingState);
    }

    /**
     * Secured path. The remote SDP must offer the RTP/SAVP profile, otherwise the call aborts. A
     * crypto attribute is then looked up for the 256-bit suite, falling back to the 128-bit one.
     * When answering from ringing, fresh local crypto data for that suite is stored in CallInfo
     * and sent back in an answer SDP. When calling from dialing, the remote key is appended to the
     * stored crypto data. Every failure returns before audio starts.
     */
    private void secureCall(CallState previousStatus) {
        CallInfo.getInstance().getClass();
        // The remoteUri field is parsed here as SDP text, and only its media description is used.
        MediaDescription remoteSdpMessage = new SdpMessage(this.remoteUri).getMedia();

        // Check if remote SDP supports security
        boolean remoteSupportsSecurity;
        if (remoteSdpMessage != null) {
            MediaField mediaDesc = remoteSdpMessage.getMediaField();
            // The protocol is trimmed before the exact match, so surrounding whitespace is
            // tolerated; a missing media field counts as no secure profile.
            remoteSupportsSecurity = mediaDesc != null && "RTP/SAVP".equals(mediaDesc.getProtocol().trim());
        } else {
            remoteSupportsSecurity = false;
        }
        if (!remoteSupportsSecurity) {
            abortCall("Cannot secure call: no secure profile");
            return;
        }

        AppInfo.getInstance().getClass();

        CryptoAttribute tempLocalCryptoAttribute;
        // Try preferred crypto suite
        tempLocalCryptoAttribute = CryptoNegotiator.findCryptoAttribute(remoteSdpMessage, "AES_256_CM_HMAC_SHA1_32");
        if (tempLocalCryptoAttribute == null) {
            // Try fallback crypto suite
            tempLocalCryptoAttribute = CryptoNegotiator.findCryptoAttribute(remoteSdpMessage, "AES_CM_128_HMAC_SHA1_32");
        }
        if (tempLocalCryptoAttribute == null) {
            abortCall("Cannot secure call: no compatible crypto suite");
            return;
        } else if (previousStatus.matches(this.stateMachine.ringingState)) {
            // We are answering a call from Ringing
            CallInfo.getInstance().setReceived(true);
            // The answer must carry a key of our own, so new crypto data is created for the suite
            // the remote side offered.
            CryptoData cryptoData = CryptoNegotiator.createCryptoData(tempLocalCryptoAttribute.getSuite());
            CallInfo.getInstance().setCallback(cryptoData);
            // SDP to send when answering the call
            SdpMessage newOwnSdp = CryptoNegotiator.buildAnswerSdp(this.callSession.getOwnSdp(), remoteSdpMessage, cryptoData);
            // A null answer SDP means no compatible suite could be built from the remote offer, so
            // the call aborts with the same message as above.
            if (newOwnSdp == null) {
                abortCall("Cannot secure call: no compatible crypto suite");
                return;
            }
            // The answer SDP goes out through reinvite with its string form.
            sipCall.reinvite(newOwnSdp.toString());
        } else if (previousStatus.matches(this.stateMachine.dialingState)) {
            // We are calling
            CallInfo.getInstance().setReceived(false);
            CryptoAttribute remoteCryptoAttribute = tempLocalCryptoAttribute;
            remoteCryptoAttribute.getKeys();
            // Only the first key of the chosen attribute is used. An empty key list throws from
            // firstElement, and onEnter's catch turns that into an abort.
            KeyParameter remoteKey = (KeyParameter) remoteCryptoAttribute.getKeys().firstElement();
            if (remoteKey == null) {
                abortCall("Cannot secure call: no encryption keys available");
                return;
            }
            // The key length comes from the suite name. An exact match on the 128-bit suite gives
            // 16; the only other suite that can reach here, the 256-bit one, gives 32.
            SrtpKey transfKey =
                remoteCryptoAttribute.getSuite().equals("AES_CM_128_HMAC_SHA1_32")
                ? SrtpKey.create(16, remoteKey.getKey())
                : SrtpKey.create(32, remoteKey.getKey());
            // Normally this is the data that DialingStatus.sendInvite stored for the offer. The
            // remote key is appended to it, and an empty object is used if nothing was stored.
            CryptoData cryptoData = CallInfo.getInstance().getCallback();
            if (cryptoData == null) {
                cryptoData = new CryptoData();
            }
            cryptoData.addKey(transfKey);
            CallInfo.getInstance().setCallback(cryptoData);
            CallProgressNotifier.getInstance().setState(R.string.QTN_CALLSTATUS_SAS_VERIFIED_LABEL);
        }
        // Reached only after negotiation succeeded in one of the branches, because each failure
        // above returns first.
        this.callSession.startTalking();
        this.stateMachine.setStatusAsync(this.stateMachine.securingState);
        return;
    }

    /**
     * Plain path. When answering from ringing, it clears stored crypto data so no keys from an
     * earlier secured call remain, then answers with the unchanged own SDP. When calling from
     * dialing, it only marks the call as outgoing and shows the connecting label. Audio starts
     * either way, and no state change is requested here.
     */
    private void connectCall(CallState previousStatus) {
        CallInfo.getInstance().getClass();

        if (previousStatus.matches(this.stateMachine.ringingState)) {
            // we are answering a call from Ringing
            CallInfo.getInstance().setReceived(true);
            CallInfo.getInstance().setCallback(null);
            // Send 200 OK
            SdpMessage ownSdpMessage = this.callSession.getOwnSdp();
            this.sipCall.reinvite(ownSdpMessage.toString());
        } else if (previousStatus.matches(this.stateMachine.dialingState)) {
            CallInfo.getInstance().setReceived(false);
            CallProgressNotifier.getInstance().setState(R.string.QTN_CALLSTATUS_CONNECTING_LABEL);
        }

        this.callSession.startTalking();
    }

    /**
     * Any other predecessor is logged and sent straight to disconnecting. The Wi-Fi lock is taken
     * before connecting; HangingUpStatus releases it. The Throwable catch turns any error from
     * either path into an abort that carries the error message.
     */
    @Override
    public final void onEnter(CallState previousStatus) {
        if ((previousStatus.matches(this.stateMachine.dialingState)) || (previousStatus.matches(this.stateMachine.ringingState))) {
            this.stateMachine.acquireWifiLock();
            try {
                // Update Android notification bar UI
                if (previousStatus.matches(this.stateMachine.ringingState)) {
                    // Notification lines, in order: the caller's display name, the answering
                    // label, then the caller's number.
                    Vector<String> msg = new Vector<String>();
                    msg.add(this.sdpSession.getDisplayName());
                    msg.add(PrivateDroidApplication.getContext().getString(R.string.QTN_CALLSTATUS_ANSWERING_LABEL));
                    msg.add(this.sdpSession.getAddress().getNumber());
                    AppSecurityController.getInstance().getClass();
                    AppSecurityController.startCallProgress(msg);
                }

                // Update call state progress bar and start call
                AppPreferences.getInstance().getSettingsManager().getConfig().getSipAccount().getClass();
                // isAudioFormatTwo selects the secured path; otherwise the plain connect runs.
                if (SipAccountSettings.isAudioFormatTwo()) {
                    secureCall(previousStatus);
                } else {
                    connectCall(previousStatus);
                }
            } catch (Throwable t) {
                Log2.logError("ERROR on ConnectingCallStatus.onEntering", t);
                abortCall("Error connecting call: " + t.getMessage());
            }
            return;
        }

        Log2.logAt(Level.WARNING, "Not coming from a valid state, but coming from " + previousStatus.getName() + " - skip connectingCall and hangup (clear call status)");
        CallStateMachine callState = PushManager.callManager;
        callState.setStatusAsync(callState.disconnectingState);
    }

    @Override
    public final void onExit(CallState callState) {
    }

    @Override
    public final CallState onTimeout() {
        return this.stateMachine.disconnectingState;
    }
}
