/*
 * Coordinates one SIP voice call at a time: it starts outgoing calls, screens incoming ones,
 * answers SIP requests that arrive outside a call, and drives the shared call state machine in
 * PushManager.callManager. An outgoing call goes from callPhoneNumber to a background thread and
 * then to sendInvite, which replaces the static secureCall and enters the dialing state. An
 * incoming call arrives through onCallIncoming2 and enters the ringing state. parseSdp2 fills in
 * the remote address, port and ZRTP peer hash, and startTalking later uses them to build the audio
 * manager and the RTP protocol session. Most security, audio, protocol, timeout and license
 * callbacks end the call by recording an end status and switching to the disconnecting state.
 * stopTalking releases the media objects and calls listenForIncomingCalls, which hangs up the old
 * call object and opens a new one for the next call.
 */
package app.call2;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;


import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.android.activity.CallProgressActivity;
import com.garvirio.android.receiver.IncomingCallBroadcastReceiver;
import com.garvirio.beta.R;

import app.audio.AudioSessionTracker;
import app.call.audio.AppSecurityController;
import app.call.audio.SoundPlayer;
import app.callstate.CallStateMachine;
import app.callstate.ConnectingCallStatus;
import app.callstate.DialingStatus;
import app.callstate.HangingUpStatus;
import app.callstate.InvalidLicenseStatus;
import app.callstate.RingingState;
import app.config.FrameUtil;
import app.config.ServerUrls;
import app.config.SipAccountSettings;
import app.context.AppPreferences;
import app.context.PushManager;
import app.contacthistory.ui.HistoryCache;
import app.contactpicker.DismissDialogListener;
import app.core.ActionType;
import app.core.CallOptions;
import app.core.ForegroundTracker;
import app.crash.SipSettingsHelper;
import app.dialog.NotificationHelper;
import app.info.AppInfo;
import app.invite.PortFinder;
import app.invite.ProtocolManager;
import app.keymanager.KeyManager2;
import app.license.LicenseListener;
import app.license.LicenseManager;
import app.license.TimestampRange;
import app.listeners.ActivityClickListener;
import app.listeners.CallProgressNotifier;
import app.log.Log2;
import app.messaging2.MessageHandler;
import phone.PhoneNumberFormatter;
import app.core.DeskPhone;
import audio.AudioManager2;

import address.NameAddress;
import app.sdp.AttributeField;
import app.sdp.MediaDescription;
import app.sdp.MediaField;
import app.sdp.SdpMessage;
import header.AcceptHeader;
import header.AllowHeader;
import header.FromHeader;
import header.StatusLine;
import message.SipMessage;
import message.SipResponses;
import provider.SipMessageHandler;
import provider.SipProvider;
import transaction.ServerTransaction;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;

import zorg.ZRTP;
import zorg.platform.android.AndroidPlatform;

/**
 * Singleton with a private constructor, reached through getInstance. It is the SIP message
 * handler, the call observer, the license listener, and the Runnable behind the one-second call
 * timer in run(). Much of its state is static, so every caller shares it.
 */
public final class CallHandler implements SessionContext, app.call.CallObserver, SipMessageHandler, Runnable, LicenseListener {
    public static final int IDLE_STATE = 0;
    /**
     * Bare number of the remote party, with no host part. onCallAccepted2 sets it from the dialed
     * URI and onCallIncoming2 from the caller address. startAudio passes it to the ZRTP session.
     */
    private static String oncallCaller;
    /**
     * Connection address taken from the most recent parseSdp2 call. startAudio sends RTP to this
     * address.
     */
    private static String remoteIp;
    /**
     * The current SIP call object from the connector. sendInvite and listenForIncomingCalls each
     * hang up the previous object before replacing it. DTMF, hold and resume all act through this
     * field.
     */
    private static app.call.CallHandler secureCall = null;
    /**
     * Created lazily by parseSdp2 or getOwnSdp when audio format three is active. stopTalking
     * clears it, so the next call builds a new session and a new hello hash.
     */
    private ZRTP zrtpSession;
    private AppPreferences dtmfSettings;
    private LicenseManager licenseManager;
    /**
     * Exists only from startAudio until stopTalking. startRecording and stopRecording dereference
     * it, so they are only valid during that window.
     */
    private ProtocolManager rtpSession = null;
    private SipAccountSettings sipConfig;
    /**
     * Raw SDP of an incoming call, kept so onCallConfirmed can parse it again.
     * listenForIncomingCalls resets it to an empty string.
     */
    private String remoteSdp = "";
    /**
     * Audio port from the remote SDP; it stays -1 until parseSdp2 finds an audio media line.
     */
    private int remotePort = -1;
    /**
     * Cached local RTP port; -1 means no port has been chosen yet. getLocalRtpPort fills it in,
     * and listenForIncomingCalls resets it between calls.
     */
    private int localRtpPort = -1;
    /**
     * Set to true whenever a DTMF sequence is sent. onDtmfSent, onDtmfTimeout and stopTalking set
     * it back to false.
     */
    private boolean dtmfPending = false;
    /**
     * Makes holdCall and resumeHeldCall run one at a time, so the saved call type and the audio
     * pause state stay consistent.
     */
    private final Object callLock = new Object();
    private AudioManager2 audioManager = null;
    private SipSettingsHelper appPreferences;
    /**
     * Time of the last unregistered-call attempt. callPhoneNumber uses it to show the warning
     * toast at most once every five seconds.
     */
    private long lastCallAttempt;
    /**
     * Kind of DTMF sequence in flight: 1 invites a participant, 2 is a transfer, 3 means a
     * participant was added. onDtmfSent turns the call into a three-way call only for value 1,
     * then resets the field to 0.
     */
    private static int dtmfState = 0;
    /**
     * Loop flag for the timer thread in run(). startTalking sets it after audio has started and
     * stopTalking clears it.
     */
    private static boolean talking = false;
    private static CallHandler instance = null;
    /**
     * True from sendInvite until listenForIncomingCalls. onCallTimeout uses it to tell a timed-out
     * outgoing call from an idle listener.
     */
    private static boolean callInProgress = false;
    /**
     * Maps a call id to the caller's display name, as stored by storeCallerHash.
     */
    private static final Hashtable<String, String> callerSdpHashes = new Hashtable<>(10);
    /**
     * Gives each timer thread a distinct name. It only ever increases.
     */
    private static int callThreadCount = 0;

    private CallHandler() {
    }

    /**
     * Handles ZRTP security warnings. Every path leaves the call in the disconnecting state. The
     * technical-details text built first is logged, and for code 2 it is also shown to the user.
     */
    public final void notifySecurityWarning(int warningCode, String zrtpVersion) {
        StringBuilder sb = new StringBuilder();
        // Example: code 2 with version "1.10" produces "\nTechnical details: code 2 - 1.10". A
        // null version leaves the text after the dash empty.
        sb.append("\nTechnical details: code ");
        sb.append(warningCode);
        sb.append(" - ");
        sb.append(zrtpVersion == null ? "" : zrtpVersion);
        Log2.logAt(Log2.infoLevel, "Security warning: " + sb.toString());
        // Code 1 shows a denial-of-service hangup error. Code 2 shows the alert text plus the
        // details, and switches off encryption on the RTP session before disconnecting, so it
        // needs a live rtpSession. Any other code only logs a warning and ends with status 1.
        switch (warningCode) {
            case 1:
                CallInfo.getInstance().setEndCallStatus(99);
                PushManager.callManager.disconnectingState.getClass();
                HangingUpStatus.showHangupError(R.string.BB_TEXT_ZRTP_SECURITY_DENIAL_OF_SERVICE);
                CallStateMachine callStateMachine = PushManager.callManager;
                callStateMachine.setStatus(callStateMachine.disconnectingState);
                return;
            case 2:
                NotificationHelper.getInstance().showNetworkError(PrivateDroidApplication.getContext().getString(R.string.QTN_ZRTP_SECURITY_ALERT_DIALOG_TEXT) + sb.toString());
                this.rtpSession.disableEncryption();
                CallStateMachine callStateMachine2 = PushManager.callManager;
                callStateMachine2.setStatus(callStateMachine2.disconnectingState);
                CallInfo.getInstance().setEndCallStatus(99);
                return;
            default:
                Log2.logAt(Log2.warningLevel, "CallHandler.notifySecurityWarning() - Unexpected warning value");
                CallStateMachine callStateMachine3 = PushManager.callManager;
                callStateMachine3.setStatus(callStateMachine3.disconnectingState);
                CallInfo.getInstance().setEndCallStatus(1);
                return;
        }
    }

    /**
     * A call counts as active whenever the shared state machine reports busy. That covers dialing
     * and ringing as well as talking.
     */
    public static boolean isInCall() {
        return PushManager.callManager.isBusy();
    }

    /**
     * Sends the configured "participant added" DTMF sequence, default "*3", but only when CallInfo
     * already marks the call as three-way. dtmfState 3 keeps onDtmfSent from marking it again.
     */
    public void addParticipant() {
        if (CallInfo.getInstance().isThreeWay()) {
            dtmfState = 3;
            this.dtmfSettings.getClass();
            String dtmf = AppPreferences.getInstance().getString("DTMFSettings.mParticipantAdded", "*3");
            this.dtmfPending = true;
            secureCall.sendDtmf(dtmf);
        }
    }

    /**
     * Runs a chain of guards, each of which may show a message and return early. In order they
     * are: a blank number, the no-Bluetooth setting, an active GSM call, a call already busy, the
     * license, the registration state and microphone access. Only after all of them pass does it
     * choose the audio format and start the invite on a worker thread.
     */
    public void callPhoneNumber(String number, Context context, ActionType type, CallOptions options) {
        // Drops any tasks the key manager still has queued before a new call is set up.
        KeyManager2.getInstance().clearPendingTasks();
        String normalized = PhoneNumberFormatter.normalize(number);
        // Checks the normalized number, so input that normalizes to blank does nothing.
        if (SipSettingsHelper.isBlank(normalized)) {
            return;
        }
        // The temporary flag lets a call through once after the user confirms the Bluetooth
        // warning. onBluetoothCallConfirmed sets the flag and calls this method again.
        if (AppPreferences.getInstance().getBoolean("ApplicationSettings.NoBluetoothCalls", false) && isBluetoothConnected() && !AppPreferences.getInstance().getBoolean("ApplicationSettings.TemporaryNoBluetoothCalls", false)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DefaultAlertDialogTheme);
            builder.setTitle(R.string.QTN_WARNING_DIALOG_TITLE);
            builder.setMessage(R.string.NO_BLUETOOTH_CALLS_OUTGOING_DIALOG_BODY);
            builder.setNegativeButton(R.string.QTN_CANCEL, (DialogInterface.OnClickListener) null);
            // On OK, the listener leads to onBluetoothCallConfirmed with the already-normalized
            // number.
            builder.setPositiveButton(R.string.QTN_OK, new ConferenceDialogClickListener(this, normalized, context, type, options));
            builder.show();
            return;
        }
        // Clears the one-shot Bluetooth override, so the warning appears again for the next call.
        if (AppPreferences.getInstance().getBoolean("ApplicationSettings.TemporaryNoBluetoothCalls", false)) {
            this.appPreferences.getClass();
            AppPreferences.getInstance().put(Boolean.FALSE, "ApplicationSettings.TemporaryNoBluetoothCalls");
        }
        if (IncomingCallBroadcastReceiver.gsmCallStatus.isActive()) {
            NotificationHelper.getInstance().showToastFromRes(R.string.IPHONE_CANNOT_CALL_DURING_GSM_CALL_TEXT);
            return;
        }
        // While a call is busy, only the add-participant and transfer actions may go on to place
        // another call.
        if (isInCall() && type != ActionType.ADD_PARTICIPANT && type != ActionType.TRANSFER_CALL) {
            return;
        }
        this.licenseManager.getClass();
        // The no-license dialog appears only when LicenseManager.isLicenseBlocked() is false and
        // the license state is not 1. In every such case the call is abandoned.
        if (!LicenseManager.isLicenseBlocked() && this.licenseManager.getLicenseState() != 1) {
            AlertDialog.Builder builder2 = new AlertDialog.Builder(context, R.style.DefaultAlertDialogTheme);
            builder2.setMessage(R.string.QTN_NO_LIC_DIALOG_TEXT);
            builder2.setPositiveButton(R.string.QTN_OK, new ActivityClickListener(this, 3));
            builder2.show();
            // License state 3 also takes the client offline and moves the state machine to its
            // idle state.
            if (this.licenseManager.getLicenseState() == 3) {
                CallStateMachine callStateMachine = PushManager.callManager;
                InvalidLicenseStatus invalidLicenseStatus = callStateMachine.idleState;
                invalidLicenseStatus.goOffline();
                callStateMachine.setStatus(invalidLicenseStatus);
                return;
            }
            return;
        }
        CallStateMachine callStateMachine2 = PushManager.callManager;
        // Calls are placed only from the registering or secure state. From any other state the
        // user gets a throttled warning and a reconnect attempt.
        if (!callStateMachine2.isCurrent(callStateMachine2.registeringState)) {
            CallStateMachine callStateMachine3 = PushManager.callManager;
            if (!callStateMachine3.isCurrent(callStateMachine3.secureState)) {
                // Throttle example: after an attempt at time t, a retry at t+3000 ms returns
                // silently, while one at t+6000 ms shows the toast again and resets the timer.
                if (this.lastCallAttempt + 5000 < System.currentTimeMillis()) {
                    this.lastCallAttempt = System.currentTimeMillis();
                    NotificationHelper.getInstance().showToastFromRes(R.string.QTN_CANNOT_CALL_UNREGD_MESSAGE);
                    // When already offline, it reconnects through the running SIP service, or
                    // starts the connection if the service is not running. From any other state it
                    // only forces the machine to offline.
                    if (PushManager.callManager.getStatus() == PushManager.callManager.offlineState) {
                        PushManager.getInstance().getClass();
                        if (PushManager.isMjsipServiceRunning()) {
                            PushManager.getInstance().getSipConnector().reconnect2(0);
                            return;
                        }
                        PushManager.getInstance().connect(PrivateDroidApplication.getContext(), true);
                        return;
                    }
                    PushManager.callManager.setStatus(PushManager.callManager.offlineState);
                    return;
                }
                return;
            }
        }
        // The microphone check is skipped when a call is already active, as with add-participant
        // or transfer.
        if (!AudioRecorderChecker.canRecordAudio() && !isInCall()) {
            AlertDialog.Builder builder3 = new AlertDialog.Builder(context);
            builder3.setMessage(context.getString(R.string.QTN_CALLSTATUS_MIC_NOT_AVAILABLE_CALLER));
            builder3.setPositiveButton(R.string.QTN_OK, new DismissDialogListener(1));
            builder3.show();
            return;
        }
        // Tests the raw number, not the normalized one, so a leading "#" marks the call as a
        // conference.
        if (number.startsWith("#")) {
            CallInfo.getInstance().markConference();
        }
        StringBuilder sb = new StringBuilder("CALL_REQ reset default protocol  Enterprise-> srtp  Professional-> zrtp");
        Level level = Level.INFO;
        Log2.logAt(level, sb.toString());
        // Professional editions (including the demo) select audio format three, which is the ZRTP
        // path in parseSdp2, startAudio and getOwnSdp. Every other edition selects format two.
        boolean professional = AppInfo.getInstance().getEdition().equalsIgnoreCase("Professional") || AppInfo.getInstance().getEdition().equalsIgnoreCase("ProfessionalDemo");
        if (professional) {
            AppPreferences.getInstance().getSettingsManager().getConfig().getSipAccount().getClass();
            SipAccountSettings.setAudioFormatThree();
        } else {
            AppPreferences.getInstance().getSettingsManager().getConfig().getSipAccount().getClass();
            SipAccountSettings.setAudioFormatTwo();
        }
        CallInfo.getInstance().setCallMode(options);
        CallInfo.getInstance().markTransfer();
        this.sipConfig.getClass();
        final String sipServerIp = SipAccountSettings.getSipServerIp();
        this.sipConfig.getClass();
        // The SIP target is built as number@serverIp:serverPort from the account settings. The raw
        // number is used here, not the normalized one.
        final String target = number + "@" + sipServerIp + ":" + SipAccountSettings.getSipServerPort();
        // startOutgoingCall, and with it the invite and the license check, runs on a separate
        // thread instead of the calling thread.
        new Thread(() -> startOutgoingCall(this, target), "CallHandler.callPhoneNumber").start();
    }

    /**
     * With push notifications enabled, the transfer is placed as a new call without the
     * add-participant flag. Otherwise the transfer DTMF sequence is sent on the current call.
     */
    public void transferCall(String number) {
        this.appPreferences.getClass();
        if (SipSettingsHelper.isPushNotificationEnabled()) {
            startCallThread(PhoneNumberFormatter.normalize(number), false);
        } else {
            sendAddParticipantDtmf(PhoneNumberFormatter.normalize(number));
        }
    }

    /**
     * Puts the current call on hold by pausing audio, saving the call type and signalling hold
     * through secureCall. A call that is busy but not yet secure is hung up instead.
     */
    public void holdCall() {
        synchronized (this.callLock) {
            if (secureCall == null) {
                Log2.logAt(Log2.warningLevel, "Trying to hold a non-existent secure call");
                return;
            }
            // Call type 5 marks the held state: this method sets it and resumeHeldCall requires
            // it.
            if (CallInfo.getInstance().getCallType() != 5) {
                if (PushManager.callManager.isBusy()) {
                    CallStateMachine callStateMachine = PushManager.callManager;
                    if (!callStateMachine.isCurrent(callStateMachine.secureState)) {
                        Log2.logAt(Log2.infoLevel, "Call is in progress but not yet secure - hangup !");
                        CallStateMachine callStateMachine2 = PushManager.callManager;
                        // Uses the async state switch, so the disconnect is not run inside
                        // callLock.
                        callStateMachine2.setStatusAsync(callStateMachine2.disconnectingState);
                        return;
                    }
                }
                if (!PushManager.callManager.isBusy()) {
                    Log2.logAt(Log2.infoLevel, "No call in progress - do nothing");
                    return;
                }
                if (this.audioManager != null) {
                    Log2.logAt(Log2.debugLevel, "OnHold - stop audio");
                    this.audioManager.pause();
                } else {
                    Log2.logAt(Log2.warningLevel, "OnHold - unable to stop audio - no audio manager");
                }
                Log2.logAt(Log2.debugLevel, "Save previous callStatus " + CallUtils.describeCallModeOrNull(CallInfo.getInstance().getCallType()));
                // Saves the current type in the sub-status so that resumeHeldCall can restore it.
                CallInfo.getInstance().setCallSubStatus(CallInfo.getInstance().getCallType());
                CallInfo.getInstance().setCallType(5);
                secureCall.putOnHold();
                return;
            }
            Log2.logAt(Log2.warningLevel, "The secureCall is already held");
        }
    }

    /**
     * Must run before callPhoneNumber, transferCall and the DTMF methods, because they dereference
     * sipConfig, dtmfSettings and appPreferences. Setting lastCallAttempt to now also suppresses
     * the unregistered toast for the first five seconds.
     */
    public void initCallSession() {
        SipAccountSettings accountSettings = AppPreferences.getInstance().getSettingsManager().getConfig().getSipAccount();
        this.sipConfig = accountSettings;
        this.dtmfSettings = AppPreferences.getInstance().getSettingsManager().getConfig().getDtmfSettings();
        this.appPreferences = SipSettingsHelper.getInstance();
        this.lastCallAttempt = System.currentTimeMillis();
    }

    /**
     * Reloads only the account and DTMF settings. Unlike initCallSession, it leaves the helper and
     * the throttle timestamp as they are.
     */
    public void initSessionState() {
        this.sipConfig = AppPreferences.getInstance().getSettingsManager().getConfig().getSipAccount();
        this.dtmfSettings = AppPreferences.getInstance().getSettingsManager().getConfig().getDtmfSettings();
    }

    /**
     * Undoes holdCall: it requires a secure call in held type 5 while the machine is busy, then
     * resumes signalling and audio. It restores the saved call type and resets the protocol
     * session if one exists.
     */
    public void resumeHeldCall() {
        synchronized (this.callLock) {
            if (secureCall == null) {
                Log2.logAt(Log2.warningLevel, "Trying to resume a non-existent secure call");
                return;
            }
            if (CallInfo.getInstance().getCallType() != 5) {
                Log2.logAt(Log2.warningLevel, "The secureCall is not held");
                return;
            }
            if (!PushManager.callManager.isBusy()) {
                Log2.logAt(Log2.infoLevel, "No call in progress - do nothing");
                return;
            }
            secureCall.resumeCall();
            if (this.audioManager != null) {
                Log2.logAt(Log2.debugLevel, "Resume held call - restart audio");
                this.audioManager.resume();
            } else {
                Log2.logAt(Log2.warningLevel, "OnHold - unable to resume call - no audio manager");
            }
            Log2.logAt(Log2.debugLevel, "Restore previous callStatus " + CallUtils.describeCallModeOrNull(CallInfo.getInstance().getCallSubStatus()));
            CallInfo.getInstance().setCallType(CallInfo.getInstance().getCallSubStatus());
            ProtocolManager protocolManager = this.rtpSession;
            if (protocolManager != null) {
                protocolManager.resetSession();
            }
        }
    }

    /**
     * Fills the configured pattern, default "N", by replacing its first "N" with the digits.
     * Example: pattern "*N#" with digits "5" sends "*5#". The default sends the digits unchanged.
     */
    public void sendDtmf(String digits) {
        this.dtmfSettings.getClass();
        String pattern = AppPreferences.getInstance().getString("DTMFSettings.mSendDTMF", "N");
        String dtmf = pattern.substring(0, pattern.indexOf("N")) + digits + pattern.substring(pattern.indexOf("N") + 1);
        this.dtmfPending = true;
        secureCall.sendDtmf(dtmf);
    }

    /**
     * With push notifications enabled, a new call is placed with the add-participant flag.
     * Otherwise the invite is sent as DTMF on the current call.
     */
    public void inviteParticipant(String number) {
        this.appPreferences.getClass();
        if (SipSettingsHelper.isPushNotificationEnabled()) {
            startCallThread(PhoneNumberFormatter.normalize(number), true);
        } else {
            sendDtmfAddParticipant(PhoneNumberFormatter.normalize(number));
        }
    }

    /**
     * Replaces the first "N" of the configured pattern with the number, minus any "+". Example:
     * default "*1*N#" with "+4412" sends "*1*4412#". dtmfState 1 makes onDtmfSent mark the call as
     * three-way.
     */
    final void sendDtmfAddParticipant(String number) {
        dtmfState = 1;
        this.dtmfSettings.getClass();
        String pattern = AppPreferences.getInstance().getString("DTMFSettings.mAddParticipantOrTransfer", "*1*N#");
        String dtmf = pattern.substring(0, pattern.indexOf("N")) + number.replace("+", "") + pattern.substring(pattern.indexOf("N") + 1);
        this.dtmfPending = true;
        secureCall.sendDtmf(dtmf);
    }

    /**
     * Sets the one-shot override before calling callPhoneNumber again, so the Bluetooth check
     * passes. callPhoneNumber then clears the flag.
     */
    public static void onBluetoothCallConfirmed(CallHandler callHandler, String number, Context context, ActionType actionType, CallOptions callOptions, DialogInterface dialogInterface) {
        callHandler.getClass();
        dialogInterface.dismiss();
        callHandler.appPreferences.getClass();
        AppPreferences.getInstance().put(Boolean.TRUE, "ApplicationSettings.TemporaryNoBluetoothCalls");
        callHandler.callPhoneNumber(number, context, actionType, callOptions);
    }

    /**
     * Statuses -4, -3 and -2 end the call with an internal-error message through the async state
     * switch. Any other status is only logged.
     */
    public final void notifyAudioStatus(int status, String details) {
        Log2.logAt(Log2.infoLevel, "CallHandler notifyAudioStatus " + status + ",  " + details);
        if (status == -4 || status == -3 || status == -2) {
            CallInfo.getInstance().setEndCallStatus(99);
            PushManager.callManager.disconnectingState.getClass();
            HangingUpStatus.showHangupError(R.string.QTN_CALL_INTERNAL_ERROR_WITHIN_CALL);
            CallStateMachine callStateMachine = PushManager.callManager;
            callStateMachine.setStatusAsync(callStateMachine.disconnectingState);
        }
    }

    /**
     * Each call starts a new thread running DeferredCallTask with this handler, the number and the
     * add-participant flag.
     */
    public void startCallThread(String number, boolean addParticipant) {
        new Thread(new DeferredCallTask(this, number, addParticipant, 0)).start();
    }

    /**
     * Also registers this handler for license callbacks. It must be called before callPhoneNumber
     * or startOutgoingCall, which dereference licenseManager.
     */
    public void setLicenseManager(LicenseManager licenseManager) {
        this.licenseManager = licenseManager;
        licenseManager.getClass();
        LicenseManager.addListener(this);
    }

    /**
     * Does nothing when no audio manager exists, that is, outside startTalking/stopTalking.
     */
    public void setMuted(boolean muted) {
        AudioManager2 audioManager2 = this.audioManager;
        if (audioManager2 != null) {
            audioManager2.setMuted(muted);
        }
    }

    /**
     * Switches encryption on for the active RTP session. This requires startTalking to have
     * created rtpSession.
     */
    public void startRecording() {
        this.rtpSession.enableEncryption();
    }

    /**
     * Starts audio first and sets talking only if that succeeds, then starts the timer thread. Any
     * failure is logged and swallowed, so no state change happens here.
     */
    public void startTalking() {
        Log2.logAt(Log2.infoLevel, "CallHandler.startTalking() Starting the talk...");
        CallInfo.getInstance().startTalk();
        try {
            startAudio();
            talking = true;
            new Thread(this, "CallHandler-" + callThreadCount).start();
            callThreadCount++;
        } catch (Throwable th) {
            Log2.logError("Critical error setting up call session", th);
        }
    }

    /**
     * Calls startTiming on the audio manager when one exists. startAudio uses it for formats one
     * and two.
     */
    public void stopAudioStream() {
        AudioManager2 audioManager2 = this.audioManager;
        if (audioManager2 != null) {
            audioManager2.startTiming();
        }
    }

    public void stopRecording() {
        this.rtpSession.disableEncryption();
    }

    /**
     * Synchronized teardown: it stops audio and RTP, drops both, clears the ZRTP session and
     * rearms the listener. Clearing talking ends the loop in run() after its current sleep.
     */
    public synchronized void stopTalking() {
        Log2.logAt(Log2.debugLevel, "CallHandler.stopTalking() Stopping the talk...");
        talking = false;
        CallInfo.getInstance().endTalk();
        AudioSessionTracker.getInstance().detach();
        AudioManager2 audioManager2 = this.audioManager;
        if (audioManager2 != null) {
            audioManager2.stop();
        }
        ProtocolManager protocolManager = this.rtpSession;
        if (protocolManager != null) {
            protocolManager.stop();
        }
        this.audioManager = null;
        this.rtpSession = null;
        talking = false;
        this.zrtpSession = null;
        // Hangs up the old call object and opens a new one, so the client can take the next
        // incoming call.
        listenForIncomingCalls();
        if (this.dtmfPending) {
            this.dtmfPending = false;
        }
    }

    /**
     * Records the caller's display name under the call id, then moves to the connecting state
     * asynchronously.
     */
    public void storeCallerHash(app.call.CallHandler call, NameAddress caller, String sdp) {
        callerSdpHashes.put(call.getCallId(), caller.getDisplayName());
        CallStateMachine callStateMachine = PushManager.callManager;
        ConnectingCallStatus connectingCallStatus = callStateMachine.connectingState;
        connectingCallStatus.setup(call, caller, sdp, this);
        callStateMachine.setStatusAsync(connectingCallStatus);
    }

    /**
     * Builds the media path from the values parseSdp2 left behind: remotePort and remoteIp for the
     * peer, and getLocalRtpPort for the local socket. Throws IOException; startTalking catches it.
     */
    private void startAudio() throws IOException {
        this.audioManager = new AudioManager2(this);
        int port = this.remotePort;
        ProtocolManager protocolManager = new ProtocolManager(this);
        this.rtpSession = protocolManager;
        protocolManager.setSocketParameters(port, getLocalRtpPort(), remoteIp);
        Log2.logAt(Log2.debugLevel, "Sending audio to = " + remoteIp + ":" + port);
        this.sipConfig.getClass();
        // Hands the bare caller number to ZRTP only on the format-three path, and only when
        // parseSdp2 or getOwnSdp has created a ZRTP session.
        if (SipAccountSettings.isAudioFormatThree()) {
            ZRTP zrtp = this.zrtpSession;
            if (zrtp != null) {
                zrtp.setPhoneNumber(oncallCaller);
            }
        }
        this.rtpSession.start(this.audioManager, this.zrtpSession);
        // Links the audio manager to the RTP stack of the session started on the line above, so
        // setSender follows start.
        this.audioManager.setSender(this.rtpSession.getRtpStack());
        this.audioManager.start();
        this.sipConfig.getClass();
        // Formats one and two both call stopAudioStream. Format three skips it.
        if (!SipAccountSettings.isAudioFormatOne()) {
            this.sipConfig.getClass();
            if (SipAccountSettings.isAudioFormatTwo()) {
                stopAudioStream();
            }
        } else {
            stopAudioStream();
        }
        // Registered last, after the audio manager has started. stopTalking detaches it first.
        AudioSessionTracker.getInstance().attach(this.audioManager);
    }

    /**
     * Creates the singleton lazily on first use. initCallSession and setLicenseManager still have
     * to be called before the calling methods work.
     */
    public static CallHandler getInstance() {
        if (instance == null) {
            instance = new CallHandler();
        }
        return instance;
    }

    /**
     * Sends an HTTP request to the configured base URL with "hangup" appended, and lets
     * HangupResponseHandler deal with the reply. It does not touch secureCall.
     */
    public static void hangUp(CallHandler callHandler) {
        callHandler.getClass();
        AppPreferences.getInstance().getSettingsManager().getClass();
        StringBuilder sb = new StringBuilder();
        sb.append(ServerUrls.getBaseUrl());
        sb.append("hangup");
        new EmptyRequest(sb.toString(), new HangupResponseHandler()).execute();
    }

    /**
     * Acts only while the SIP connector reports a connection; otherwise it shows the unregistered
     * toast. It hangs up any previous call object before replacing secureCall, and marks
     * callInProgress so onCallTimeout treats a timeout as a failed call.
     */
    private static void sendInvite(String number) {
        if (PushManager.getInstance().getSipConnector().isConnected()) {
            Log2.logAt(Log2.infoLevel, "CallHandler.sendInvite() Calling: " + number);
            app.call.CallHandler previousCall = secureCall;
            if (previousCall != null) {
                previousCall.hangUp();
            }
            CallInfo.getInstance().getClass();
            secureCall = PushManager.getInstance().getSipConnector().newCall();
            callInProgress = true;
            CallStateMachine callStateMachine = PushManager.callManager;
            DialingStatus dialingStatus = callStateMachine.dialingState;
            // Passes the singleton instance, not a parameter. getInstance must therefore have run
            // before this point.
            dialingStatus.initDialing(number, secureCall, instance);
            callStateMachine.setStatus(dialingStatus);
            return;
        }
        NotificationHelper.getInstance().showToastFromRes(R.string.QTN_CANNOT_CALL_UNREGD_MESSAGE);
    }

    /**
     * Any exception from the invite or the license check resets CallInfo, shows the unregistered
     * toast and forces the offline state.
     */
    public static void startOutgoingCall(CallHandler callHandler, String number) {
        callHandler.getClass();
        try {
            sendInvite(number);
            callHandler.licenseManager.checkRight();
        } catch (Exception e) {
            CallInfo.getInstance().reset();
            Log2.logError("Unable to start a call - sip connection messed up, reconnecting", e);
            NotificationHelper.getInstance().showToastFromRes(R.string.QTN_CANNOT_CALL_UNREGD_MESSAGE);
            CallStateMachine callStateMachine = PushManager.callManager;
            callStateMachine.setStatus(callStateMachine.offlineState);
        }
    }

    /**
     * Handles SIP traffic outside a dialog: responses are checked for error classes, and the
     * INVITE, OPTIONS and MESSAGE requests get replies. Other requests get no reply.
     */
    @Override
    public final void onReceivedMessage(SipProvider sipProvider, SipMessage sipMessage) {
        Log2.logAt(Log2.infoLevel, ">>> CallHandler.onReceivedMessage <<<");
        StatusLine statusLine = sipMessage.getStatusLine();
        if (statusLine != null) {
            int code = statusLine.getCode();
            Log2.logAt(Log2.infoLevel, "CallHandler.onReceivedMessage() Response code: " + code);
            // A 5xx response ends an active call with a network error. When no call is active, 5xx
            // falls through to the 480–489 test and is ignored.
            if (isInCall() && code >= 500 && code < 600) {
                CallInfo.getInstance().setEndCallStatus(3);
                CallStateMachine callStateMachine = PushManager.callManager;
                callStateMachine.setStatus(callStateMachine.disconnectingState);
                NotificationHelper.getInstance().showToastFromRes(R.string.QTN_ERROR_NETWORK);
                return;
            }
            // Responses 480 to 489 disconnect and schedule a SIP reconnect after 500 ms, whether
            // or not a call is active. Every other response code is ignored.
            if (code >= 480 && code < 490) {
                CallInfo.getInstance().setEndCallStatus(3);
                CallStateMachine callStateMachine2 = PushManager.callManager;
                callStateMachine2.setStatus(callStateMachine2.disconnectingState);
                NotificationHelper.getInstance().showToastFromRes(R.string.QTN_ERROR_NETWORK);
                PushManager.getInstance().getSipConnector().reconnect2(500);
                return;
            }
            return;
        }
        if (sipMessage.isRequest("INVITE")) {
            FromHeader from = sipMessage.getFromHeader();
            Log2.logAt(Log2.infoLevel, "CallHandler.onReceivedMessage() INVITE from: " + from.getNameAddress() + " In-call: " + isInCall());
            Log2.logAt(Log2.infoLevel, "CallHandler.onReceivedMessage() Rejecting the call...");
            // Every INVITE reaching this handler is rejected with 486, in or out of a call.
            SipMessage response = SipSettingsHelper.createResponse(sipMessage, 486, SipResponses.reasonOf(486), null);
            new ServerTransaction(sipProvider, response, null).respond();
            // During a call, the rejected caller is written to history. When idle, the SIP
            // connection is reconnected after 500 ms instead.
            if (isInCall()) {
                HistoryCache.getInstance().recordOutgoingCall(from.getNameAddress().getAddress().getNumber(), from.getNameAddress().getDisplayName());
            }
            if (!isInCall()) {
                PushManager.getInstance().getSipConnector().reconnect2(500);
                return;
            }
            return;
        }
        if (sipMessage.isRequest("OPTIONS")) {
            Log2.logAt(Log2.infoLevel, "CallHandler.onReceivedMessage() OPTIONS from: " + sipMessage.getFromHeader().getNameAddress());
            SipMessage response2 = SipSettingsHelper.createResponse(sipMessage, 200, SipResponses.reasonOf(200), null);
            response2.addHeader(new AcceptHeader());
            // Answers OPTIONS with 200, an Accept header, the list of supported methods and this
            // client's own SDP from getOwnSdp.
            response2.addHeader(new AllowHeader("PRACK, INVITE, ACK, BYE, CANCEL, UPDATE, SUBSCRIBE, NOTIFY, REFER, MESSAGE, OPTIONS"));
            response2.setBody("application/sdp", getOwnSdp().toString());
            new ServerTransaction(sipProvider, response2, null).respond();
            return;
        }
        if (sipMessage.isRequest("MESSAGE")) {
            Log2.logAt(Log2.infoLevel, "CallHandler.onReceivedMessage() MESSAGE from: " + sipMessage.getFromHeader().getNameAddress());
            // Acknowledges a MESSAGE with 200 before passing its body to MessageHandler.
            SipMessage response3 = SipSettingsHelper.createResponse(sipMessage, 200, SipResponses.reasonOf(200), sipMessage.getFromHeader().getNameAddress());
            new ServerTransaction(sipProvider, response3, null).respond();
            MessageHandler.getInstance().handleIncomingMessage(sipMessage.getBody());
        }
    }

    /**
     * Returns false when there is no adapter or it is off. Otherwise it checks the Android profile
     * ids 2, 1 and 3 (A2DP, HEADSET, HEALTH) for connection state 2, STATE_CONNECTED, and returns
     * true on the first match.
     */
    private static boolean isBluetoothConnected() {
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        if (defaultAdapter == null || !defaultAdapter.isEnabled()) {
            return false;
        }
        for (int profile : new int[]{2, 1, 3}) {
            if (defaultAdapter.getProfileConnectionState(profile) == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the license-expired dialog over the current activity, then dismisses the dialog that
     * triggered it. Used by ActivityClickListener from callPhoneNumber.
     */
    public static void onBluetoothDialogOk(CallHandler callHandler, DialogInterface dialogInterface) {
        LicenseManager licenseManager = callHandler.licenseManager;
        Activity activity = PrivateDroidApplication.getCurrentActivity();
        licenseManager.getClass();
        LicenseManager.showLicenseExpiredDialog(activity, true);
        dialogInterface.dismiss();
    }

    /**
     * Error -4, protocol corruption, ends with status 99; error -3, RTP timeout, ends with status
     * 2. Every other error is only logged.
     */
    public final void notifyProtocolError(int error) {
        Log2.logAt(Log2.warningLevel, "CallHandler notifyProtocolError " + error);
        if (error == -4) {
            CallInfo.getInstance().setEndCallStatus(99);
            PushManager.callManager.disconnectingState.getClass();
            HangingUpStatus.showHangupError(R.string.QTN_VOIP_ERROR_NETWORK_PROTOCOL_CORRUPTION);
            CallStateMachine callStateMachine = PushManager.callManager;
            callStateMachine.setStatus(callStateMachine.disconnectingState);
            return;
        }
        if (error != -3) {
            return;
        }
        CallInfo.getInstance().setEndCallStatus(2);
        PushManager.callManager.disconnectingState.getClass();
        HangingUpStatus.showHangupError(R.string.QTN_VOIP_ERROR_RTP_TIMEOUT);
        CallStateMachine callStateMachine2 = PushManager.callManager;
        callStateMachine2.setStatus(callStateMachine2.disconnectingState);
    }

    /**
     * Status -1 ends the call with an error text, plus the details when present. -2 ends with
     * status 4. 1 means the session is secure: it enters the secure state and shows the SAS from
     * details on a separate thread. -5 is logged only, leaving the RTP timeout to end the call.
     */
    public final void notifyProtocolStatus(int status, String details) {
        Log2.logAt(Log2.infoLevel, "CallHandler notifyProtocolStatus " + status + ",  " + details);
        if (status == -1) {
            String message = PrivateDroidApplication.getContext().getString(R.string.QTN_ERROR_PROTOCOL);
            if (details != null) {
                message = message + "\nDetails error: " + details;
            }
            CallInfo.getInstance().setEndCallStatus(99);
            PushManager.callManager.disconnectingState.getClass();
            HangingUpStatus.showHangupErrorText(message);
            CallStateMachine callStateMachine = PushManager.callManager;
            callStateMachine.setStatusAsync(callStateMachine.disconnectingState);
            return;
        }
        if (status == -2) {
            CallInfo.getInstance().setEndCallStatus(4);
            PushManager.callManager.disconnectingState.getClass();
            HangingUpStatus.showHangupError(R.string.QTN_ERROR_PROTOCOL);
            CallStateMachine callStateMachine2 = PushManager.callManager;
            callStateMachine2.setStatusAsync(callStateMachine2.disconnectingState);
            return;
        }
        if (status != 1) {
            if (status != -5) {
                return;
            }
            Log2.logAt(Log2.warningLevel, "Socket error - do nothing, wait for RTP timeout");
        } else {
            CallStateMachine callStateMachine3 = PushManager.callManager;
            callStateMachine3.setStatusAsync(callStateMachine3.secureState);
            new Thread(() -> CallProgressNotifier.getInstance().setSas(details), "UpdateCallProgressWaitThread").start();
        }
    }

    /**
     * Shows the hold message only when the call progress screen is in front; otherwise nothing is
     * shown.
     */
    public final void showOnHoldPopup(boolean held) {
        Log2.logAt(Log2.infoLevel, "Show On Hold popup ");
        AppSecurityController.getInstance().getClass();
        if (AppSecurityController.isActivityShowing(CallProgressActivity.class)) {
            CallProgressNotifier.getInstance().showBlockingOnHoldMsg(held);
        }
    }

    /**
     * An outgoing call was answered: the answer SDP sets the media target, and the dialed URI is
     * cut at '@' (char 64) to give oncallCaller. Example: "1234@host:port" becomes "1234". Then
     * the machine enters the connecting state synchronously.
     */
    public final void onCallAccepted2(app.call.CallHandler call, String sdp) {
        Log2.logAt(Log2.infoLevel, ">>> CallHandler.onCallAccepted <<<");
        parseSdp2(sdp);
        Log2.logAt(Log2.debugLevel, "onCallAccepted() sdp: " + Log2.maskSdpSecrets(sdp));
        Log2.logAt(Log2.debugLevel, "onCallAccepted() IP address: " + remoteIp);
        oncallCaller = PushManager.callManager.dialingState.getRemoteUri();
        int indexOf = oncallCaller.indexOf(64);
        if (indexOf != -1) {
            oncallCaller = oncallCaller.substring(0, indexOf);
        }
        CallStateMachine callStateMachine = PushManager.callManager;
        ConnectingCallStatus connectingCallStatus = callStateMachine.connectingState;
        connectingCallStatus.setup(call, null, sdp, this);
        callStateMachine.setStatus(connectingCallStatus);
    }

    /**
     * Enters the disconnecting state. On a desk phone, when the app is in the background, it also
     * broadcasts the skip-hook intent with false.
     */
    public final void onCallClosed() {
        Log2.logAt(Log2.infoLevel, ">>> CallHandler.onCallClosed <<<");
        CallStateMachine callStateMachine = PushManager.callManager;
        callStateMachine.setStatus(callStateMachine.disconnectingState);
        if (DeskPhone.isGrandstream() && ForegroundTracker.getInstance().isInBackground()) {
            Context context = PrivateDroidApplication.getContext();
            Intent intent = new Intent("com.base.module.phone.SKIPHOOK");
            intent.putExtra("skiphook", false);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Plays the closing tone, sends the same desk-phone broadcast as onCallClosed, and removes
     * notification 9000.
     */
    public final void onCallClosing() {
        Log2.logAt(Log2.infoLevel, ">>> CallHandler.onCallClosing <<<");
        SoundPlayer.getInstance().playCallClosingTone();
        if (DeskPhone.isGrandstream() && ForegroundTracker.getInstance().isInBackground()) {
            Context context = PrivateDroidApplication.getContext();
            Intent intent = new Intent("com.base.module.phone.SKIPHOOK");
            intent.putExtra("skiphook", false);
            context.sendBroadcast(intent);
        }
        NotificationHelper.getInstance().cancelNotification(9000);
    }

    /**
     * Parses remoteSdp again. onCallIncoming2 stored it, and it refreshes remoteIp, remotePort and
     * the ZRTP peer hash.
     */
    public final void onCallConfirmed() {
        Log2.logAt(Log2.infoLevel, ">>> CallHandler.onCallConfirmed <<<");
        parseSdp2(this.remoteSdp);
        Log2.logAt(Log2.debugLevel, "Caller's IP from sdp: " + remoteIp);
        Log2.logAt(Log2.debugLevel, "CallHandler.onCallConfirmed() oncallCaller: " + oncallCaller);
    }

    /**
     * An invite sequence (state 1) turns the call into a three-way call once the tones have gone.
     * A transfer (2) or participant-added (3) sequence does not.
     */
    public final void onDtmfSent() {
        this.dtmfPending = false;
        if (dtmfState == 1) {
            CallInfo.getInstance().markThreeWay();
        }
        dtmfState = 0;
    }

    /**
     * Clears both DTMF markers and tells the user, so a later sequence starts from state 0.
     */
    public final void onDtmfTimeout() {
        Log2.logAt(Log2.infoLevel, "DTMF Timed OUT");
        NotificationHelper.getInstance().showToastFromRes(R.string.BB_TEXT_DTMF_TIMEOUT);
        this.dtmfPending = false;
        dtmfState = 0;
    }

    /**
     * Refuses the call when the user is already on a call, on a GSM call, or has a Bluetooth
     * device connected while no-Bluetooth calls are set. Otherwise it stores and parses the offer
     * and starts ringing.
     */
    public final void onCallIncoming2(app.call.CallHandler call, NameAddress caller, String sdp) {
        Log2.logAt(Log2.infoLevel, ">>> CallHandler.onCallIncoming <<<");
        if (isInCall()) {
            Log2.logAt(Log2.warningLevel, "onCallIncoming() Already on call - AUTOMATICALLY REFUSING...");
            HistoryCache.getInstance().recordOutgoingCall(caller.getAddress().getNumber(), caller.getDisplayName());
            // Rejects only the new call; the active call is left alone.
            call.refuse();
            return;
        }
        if (IncomingCallBroadcastReceiver.gsmCallStatus.isActive()) {
            Log2.logAt(Log2.warningLevel, "onCallIncoming() Already on GSM call - AUTOMATICALLY REFUSING...");
            CallInfo.getInstance().setCallNumber(caller.getAddress().getNumber());
            CallInfo.getInstance().setCallId(caller.getDisplayName());
            CallInfo.getInstance().setTimestamp(System.currentTimeMillis());
            CallInfo.getInstance().setEndCallStatus(1);
            HistoryCache.getInstance().recordLastCall();
            // stopTalking is called even though no talk started; its listenForIncomingCalls hangs
            // up the offered call object and opens a new listener.
            stopTalking();
            return;
        }
        if (AppPreferences.getInstance().getBoolean("ApplicationSettings.NoBluetoothCalls", false) && isBluetoothConnected()) {
            Log2.logAt(Log2.warningLevel, "onCallIncoming() Bluetooth device connected - AUTOMATICALLY REFUSING...");
            CallInfo.getInstance().setCallNumber(caller.getAddress().getNumber());
            CallInfo.getInstance().setTimestamp(System.currentTimeMillis());
            CallInfo.getInstance().setEndCallStatus(1);
            HistoryCache.getInstance().recordLastCall();
            stopTalking();
            if (ForegroundTracker.getInstance().isInForeground()) {
                AppSecurityController.getInstance().getClass();
                Activity activity = PrivateDroidApplication.getCurrentActivity();
                if (activity != null) {
                    // The toast must run on the UI thread of the current activity, which may be
                    // missing, so it is skipped when null. The notification below is posted either
                    // way.
                    activity.runOnUiThread(() -> Toast.makeText(activity, R.string.NO_BLUETOOTH_CALLS_REJECTED_CALL, Toast.LENGTH_LONG).show());
                }
            }
            NotificationHelper.getInstance().showBluetoothRefusedCall();
            return;
        }
        // Kept so that onCallConfirmed can parse the offer again once the call is confirmed.
        this.remoteSdp = sdp;
        parseSdp2(sdp);
        oncallCaller = caller.getAddress().getNumber();
        CallStateMachine callStateMachine = PushManager.callManager;
        RingingState ringingState = callStateMachine.ringingState;
        ringingState.setCallInfo(call, caller, sdp, this);
        callStateMachine.setStatus(ringingState);
    }

    /**
     * While a call is active, a timeout on a dialed call shows a 408 error, asks the disconnecting
     * state to reconnect, and disconnects; an incoming call is left as is. When idle, the listener
     * timeout moves the machine to offline asynchronously.
     */
    public final void onCallTimeout() {
        Log2.logAt(Log2.infoLevel, ">>> CallHandler.onCallTimeout <<<");
        if (isInCall()) {
            if (callInProgress) {
                Log2.logAt(Log2.infoLevel, ">>> CallHandler.onCallTimeout call was in progress <<<");
                CallInfo.getInstance().setEndCallStatus(6);
                PushManager.callManager.disconnectingState.getClass();
                HangingUpStatus.showHangupError(R.string.SIP_ERROR_408);
                PushManager.callManager.disconnectingState.requestReconnect();
                CallStateMachine callStateMachine = PushManager.callManager;
                callStateMachine.setStatus(callStateMachine.disconnectingState);
                return;
            }
            return;
        }
        Log2.logAt(Log2.infoLevel, ">>> CallHandler.onCallTimeout no call in progress <<<");
        CallStateMachine callStateMachine2 = PushManager.callManager;
        callStateMachine2.setStatusAsync(callStateMachine2.offlineState);
    }

    /**
     * The grant, activation, expiry and status callbacks need no call action. Only a denied or
     * failed authorization ends the call.
     */
    @Override
    public final void onLicenseAccessGranted() {
    }

    @Override
    public final void onLicenseActivationError(int errorCode) {
    }

    @Override
    public final void onLicenseActivationOk() {
    }

    /**
     * A denied authorization ends any call with status 99 and shows the denial text. The reason is
     * only logged.
     */
    @Override
    public final void onLicenseAuthorizationDenied(String reason) {
        Log2.logAt(Log2.warningLevel, "CallHandler: Failed to get authorization from the license server reason=" + reason);
        CallInfo.getInstance().setEndCallStatus(99);
        PushManager.callManager.disconnectingState.getClass();
        HangingUpStatus.showHangupError(R.string.QTN_LICENSE_ALERT_AUTHORIZATION_DENIED);
        CallStateMachine callStateMachine = PushManager.callManager;
        callStateMachine.setStatus(callStateMachine.disconnectingState);
    }

    /**
     * An authorization error ends the call like a denial, but with the connection-error text.
     */
    @Override
    public final void onLicenseAuthorizationError(int errorCode) {
        CallInfo.getInstance().setEndCallStatus(99);
        PushManager.callManager.disconnectingState.getClass();
        HangingUpStatus.showHangupError(R.string.BB_TEXT_LICENSE_ALERT_ACTIVATION_ERROR_CONNECTION);
        CallStateMachine callStateMachine = PushManager.callManager;
        callStateMachine.setStatus(callStateMachine.disconnectingState);
    }

    @Override
    public final void onLicenseExpired(int errorCode, TimestampRange range, int licenseType, String details) {
    }

    @Override
    public final void onLicenseStatusObtained(int errorCode, TimestampRange range, int licenseMode, String details) {
    }

    /**
     * Reads the peer's connection address, audio port and transport from an SDP body, and sets the
     * audio format from the transport. Example: an Enterprise edition that receives RTP/SAVP
     * selects format two; any other combination selects format three.
     */
    private void parseSdp2(String sdpText) {
        SdpMessage sdp = new SdpMessage(sdpText);
        Log2.logAt(Log2.infoLevel, "--------------\n** SDP Text **\n" + Log2.maskSdpSecrets(sdpText) + "\n--------------");
        String ip = sdp.getConnection().getAddress();
        Enumeration elements = sdp.getMediaDescriptors().elements();
        MediaDescription media = null;
        while (elements.hasMoreElements()) {
            media = (MediaDescription) elements.nextElement();
            MediaField mediaField = media.getMediaField();
            // With several audio media lines the last port wins. Non-audio lines leave remotePort
            // alone.
            if (mediaField.getMedia().equals("audio")) {
                this.remotePort = mediaField.getPort();
                Log2.logAt(Log2.debugLevel, "parseSdp() Found audio media @port = " + this.remotePort);
            }
            // The format is set anew for each media description, so the last one decides the
            // format used afterwards.
            if (mediaField.getProtocol().contains("SAVP") && AppInfo.getInstance().getEdition().equals("Enterprise")) {
                AppPreferences.getInstance().getSettingsManager().getConfig().getSipAccount().getClass();
                SipAccountSettings.setAudioFormatTwo();
                continue;
            }
            AppPreferences.getInstance().getSettingsManager().getConfig().getSipAccount().getClass();
            SipAccountSettings.setAudioFormatThree();
        }
        this.sipConfig.getClass();
        // Only the ZRTP path reads the peer's hello hash; it creates the session first when there
        // is none. Failures are logged and parsing goes on.
        if (SipAccountSettings.isAudioFormatThree()) {
            try {
                if (this.zrtpSession == null) {
                    this.zrtpSession = new ZRTP(AndroidPlatform.getInstance());
                }
                // zrtp-hash attribute of the last media description: "<version> <hello hash>"
                AttributeField hashAttribute = media.getAttribute("zrtp-hash");
                if (hashAttribute != null && hashAttribute.getValue() != null) {
                    try {
                        String value = hashAttribute.getValue();
                        // Example: "1.10 abc" gives version "1.10" and hash "abc". A value with no
                        // space makes substring throw, and the inner catch only logs it.
                        int indexOf = value.indexOf(" ");
                        String version = value.substring(0, indexOf).trim();
                        String helloHash = value.substring(indexOf + 1).trim();
                        Log2.logAt(Log2.debugLevel, "CallHandler.parseSdp() ZRTP Hello Hash = '" + helloHash + "' v" + version);
                        this.zrtpSession.setPeerHelloHash(version, helloHash);
                    } catch (Exception e) {
                        Log2.logError("error getting and parsing zrtp-hash attribute: \"" + hashAttribute + "\"", e);
                    }
                }
            } catch (Throwable th) {
                Log2.logError("CallHandler.parseSdp() while fetching ZRTP hello hash tag 'zrtp-hash", th);
            }
        }
        Log2.logAt(Log2.infoLevel, "CallHandler.parseSdp() ip = " + ip);
        Log2.logAt(Log2.infoLevel, "CallHandler.parseSdp() port = " + this.remotePort);
        // Stored last, in a static field, so startAudio and the logging in onCallAccepted2 and
        // onCallConfirmed see the newest address.
        remoteIp = ip;
    }

    /**
     * Call timer: while talking is true it logs the elapsed seconds once per second. An interrupt
     * only cuts one sleep short.
     */
    @Override
    public void run() {
        try {
            int seconds = 0;
            while (talking) {
                long startMillis = System.currentTimeMillis();
                seconds++;
                try {
                    Log2.logAt(Log2.debugLevel, "Secs on call: " + seconds);
                    // Sleeps for what is left of the second. Example: when the log takes 3 ms, it
                    // sleeps 997 ms. Math.abs guards against a clock step backwards.
                    long remaining = 1000 - Math.abs(System.currentTimeMillis() - startMillis);
                    if (remaining > 0) {
                        Thread.sleep(remaining);
                    }
                } catch (InterruptedException ignored) {
                }
            }
        } catch (Throwable th) {
            Log2.logError("CallHandler.run() Exception while within the call", th);
            NotificationHelper.getInstance().postToastNotice("INTERNAL ERROR");
        }
    }

    /**
     * Used by transferCall when push is off. It builds its DTMF string like
     * sendDtmfAddParticipant, but sets dtmfState 2 so the call is not marked three-way.
     */
    public void sendAddParticipantDtmf(String number) {
        dtmfState = 2;
        this.dtmfSettings.getClass();
        String pattern = AppPreferences.getInstance().getString("DTMFSettings.mAddParticipantOrTransfer", "*1*N#");
        String dtmf = pattern.substring(0, pattern.indexOf("N")) + number.replace("+", "") + pattern.substring(pattern.indexOf("N") + 1);
        this.dtmfPending = true;
        secureCall.sendDtmf(dtmf);
    }

    /**
     * Resets the per-call state and puts a new listening call object in secureCall. callInProgress
     * becomes false, so a later timeout is treated as an idle-listener timeout.
     */
    final void listenForIncomingCalls() {
        this.remoteSdp = "";
        if (secureCall != null) {
            Log2.logAt(Log2.infoLevel, "CallHandler.listenForIncomingCalls() Hanging up first...");
            secureCall.hangUp();
        }
        // Resetting the cached port makes the next getLocalRtpPort call pick a port again.
        this.localRtpPort = -1;
        CallInfo.getInstance().getClass();
        app.call.CallHandler call = PushManager.getInstance().getSipConnector().newCall();
        secureCall = call;
        callInProgress = false;
        // The connector may return no call, in which case secureCall stays null and nothing
        // listens.
        if (call != null) {
            call.connect();
            Log2.logAt(Log2.infoLevel, "CallHandler.listenForIncomingCalls() Listening...");
        }
    }

    static void clearSecureCall() {
        secureCall = null;
    }

    /**
     * Picks the UDP port once per call, based on the configured local RTP port setting. If
     * PortFinder fails, it returns -1 and leaves the cache unset, so the next call tries again.
     */
    private int getLocalRtpPort() {
        if (this.localRtpPort == -1) {
            try {
                this.sipConfig.getClass();
                this.localRtpPort = PortFinder.getSafeUdpPort2(AppPreferences.getInstance().getInt(0, "SipAccountSettings.mRtpLocalPort"));
            } catch (PortFinder.NetworkException e) {
                Log2.logError(e.getMessage(), e);
                this.localRtpPort = -1;
            }
            Log2.logAt(Log2.debugLevel, "Local UDP port for audio stream = " + this.localRtpPort);
        }
        Log2.logAt(Log2.debugLevel, "RTP port = " + this.localRtpPort);
        return this.localRtpPort;
    }

    /**
     * Builds this client's SDP: one audio line using AMR payload 114, plus the optional type-7
     * remap, the configured packet time, and a ZRTP hash on format three.
     */
    public SdpMessage getOwnSdp() {
        this.sipConfig.getClass();
        String sipUri = SipAccountSettings.getSipUri();
        String localAddress = PushManager.getInstance().getSipConnector().getViaAddress();
        SdpMessage sdp = new SdpMessage(sipUri, localAddress);
        Vector vector = new Vector();
        vector.addElement(new AttributeField("rtpmap", "114 AMR/8000"));
        vector.addElement(new AttributeField("fmtp", "114 octet-align=1"));
        StringBuilder packetTime = new StringBuilder("");
        AppPreferences.getInstance().getSettingsManager().getConfig().getAudio().getClass();
        packetTime.append(FrameUtil.getPacketTime());
        vector.addElement(new AttributeField("ptime", packetTime.toString()));
        AppPreferences.getInstance().getSettingsManager().getConfig().getAudio().getClass();
        String formats = "114";
        // With the remap setting on, payload 7 is added, so the format list becomes "114 7".
        if (AppPreferences.getInstance().getBoolean("AudioSettings.mAmrCodecRemap", false)) {
            vector.addElement(new AttributeField("rtpmap", "7 LPC/8000"));
            formats = "114 7";
        }
        this.sipConfig.getClass();
        // RTP/SAVP is offered only for format two with a callback set in CallInfo; every other
        // case offers RTP/AVP.
        String transport = (SipAccountSettings.isAudioFormatTwo() && CallInfo.getInstance().getCallback() != null) ? "RTP/SAVP" : "RTP/AVP";
        int localPort = getLocalRtpPort();
        MediaField mediaField = new MediaField(localPort, transport, formats);
        // Creates the ZRTP session here when this SDP comes before any peer SDP, so the hash
        // advertised below matches the session used later.
        if (this.zrtpSession == null) {
            this.sipConfig.getClass();
            if (SipAccountSettings.isAudioFormatThree()) {
                this.zrtpSession = new ZRTP(AndroidPlatform.getInstance());
            }
        }
        this.sipConfig.getClass();
        if (SipAccountSettings.isAudioFormatThree()) {
            try {
                // Advertises version 1.10 with the local hello hash. Any failure is logged and the
                // attribute is left out.
                String zrtpHash = "1.10 " + this.zrtpSession.getHelloHash();
                vector.addElement(new AttributeField("zrtp-hash", zrtpHash));
            } catch (Throwable th) {
                Log2.logError("CallHandler.getOwnSdp() Exception during finding local IP", th);
            }
        }
        sdp.addMedia(new MediaDescription(mediaField, null, vector));
        Log2.logAt(Log2.infoLevel, "CallHandler.getOwnSdp() SDP created: \n" + Log2.maskSdpSecrets(sdp.toString()));
        return sdp;
    }
}
