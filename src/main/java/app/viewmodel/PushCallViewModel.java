/*
 * Runs the waiting phase of a push call: loadExtras reads the caller from the bundle,
 * startPushCall requests a call key, plays a tone and arms a local timeout, and onPushCallRequest
 * handles the KeyServerResponse. The response either starts the call, continues via sendInvite, or
 * ends it with an unavailable tone whose completion runs handleCallResult through
 * CompletionListener. The timeout timer is shared state: cancelling it marks the request handled,
 * and its expiry hangs up. loadExtras must run before startPushCall, and startPushCall before
 * onPushCallRequest, since each sets fields the next reads.
 */
package app.viewmodel;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.call.audio.SoundPlayer;
import app.call2.CallHandler;
import app.call2.CallInfo;
import app.callstate.DialingStatus;
import app.config.SipAccountSettings;
import app.contacts.ContactInfo;
import app.contacts.ContactsProvider;
import app.context.AppPreferences;
import app.context.PushManager;
import app.core.ActionType;
import app.core.CallOptions;
import app.crash.SipSettingsHelper;
import app.keymanager.KeyManager2;
import app.keymanager.KeyServerResponse;
import app.log.Log2;
import phone.PhoneNumberFormatter;

import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.beta.R;

import java.util.Map;
import java.util.logging.Level;

public final class PushCallViewModel extends ViewModel {
    private String callerId;
    private String callerName;
    private Boolean overrideFlag;
    private boolean ready;
    private int callerType;
    private String callStatusLabel;
    private CallTimeoutTimer timeoutTimer;
    private boolean zrtpSupported;
    private boolean multilevelEnabled;
    private MutableLiveData<Boolean> continueCallState;
    private MutableLiveData<Map<Class, Bundle>> navigation;
    private boolean defaultEnabled = false;
    private int retryCount = 0;
    private String pendingCallerId;

    /**
     * Maps ActionType ordinals 2, 3 and 4 to call types 2, 3 and 4; any other ordinal leaves the
     * current call type unchanged.
     */
    public static void applyCallState(final ActionType actionType) {
        int ordinal = actionType.ordinal();
        if (ordinal != 2) {
            if (ordinal != 3) {
                if (ordinal == 4) {
                    CallInfo.getInstance().setCallType(4);
                }
            } else {
                CallInfo.getInstance().setCallType(3);
            }
        } else {
            CallInfo.getInstance().setCallType(2);
        }

    }

    /**
     * Cancels the timeout first so its onFinish does not issue a second hangup, stops the tone,
     * then hangs up on a new thread.
     */
    private void sendHangupRequest() {
        Log2.logAt(Log2.infoLevel, "stopPushCallRequest and send hangup ");
        if (this.timeoutTimer != null) {
            this.timeoutTimer.cancelTimer();
        }

        SoundPlayer.getInstance().stopSound();
        CallHandler callHandler = CallHandler.getInstance();
        // the hangup is sent off the calling thread
        (new Thread(() -> CallHandler.hangUp(callHandler))).start();
    }

    /**
     * Plays the unavailable tone with a CompletionListener carrying callType, so handleCallResult
     * runs once playback ends; the tone starts while holding the dialing state's lock.
     */
    private void notifyClientUnavailable(int callType) {
        Log2.logAt(Level.INFO, PrivateDroidApplication.getContext().getString(R.string.PUSH_CLIENT_NOT_AVAILABLE, this.callerId));
        DialingStatus dialingStatus = PushManager.callManager.dialingState;

        CompletionListener listener = new CompletionListener(this, callType);
        synchronized(dialingStatus) {
            SoundPlayer.getInstance().playUnavailableTone(listener);
        }
    }

    /**
     * CompletionListener calls this when the unavailable tone ends. callType must be at least 1,
     * since 0 throws a NullPointerException. Call types 2 and 3 only cancel the timer and stop the
     * sound; any other value, such as 1 or 4, also sends a hangup and moves the call manager to
     * its disconnecting state.
     */
    public static void handleCallResult(final PushCallViewModel pushCallViewModel, int callType) {
        if (callType == 0) {
            throw null;
        } else {
            int index = callType - 1;
            if (index != 1 && index != 2) {
                pushCallViewModel.sendHangupRequest();
                PushManager.callManager.setStatusAsync(PushManager.callManager.disconnectingState);
            } else {
                Log2.logAt(Log2.infoLevel, "stopPushCallRequest and send ha ");
                if (pushCallViewModel.timeoutTimer != null) {
                    pushCallViewModel.timeoutTimer.cancelTimer();
                }

                SoundPlayer.getInstance().stopSound();
            }

        }
    }

    /**
     * overrideFlag wins when set and null falls back to defaultEnabled, e.g. null with
     * defaultEnabled true gives true, while FALSE gives false whatever the default.
     */
    public final boolean isEnabled() {
        Boolean overrideFlag = this.overrideFlag;
        return overrideFlag == null && this.defaultEnabled || overrideFlag != null && overrideFlag;
    }

    /**
     * Stores callerId as pendingCallerId so onPushCallRequest can match the response, and drops
     * pending key tasks for that caller before requesting a new key.
     */
    public final void startPushCall() {
        String callerId = this.callerId;
        this.ready = true;
        this.pendingCallerId = callerId;
        KeyManager2.getInstance().removePendingTasksFor(callerId);
        KeyManager2.getInstance().requestCallKey(callerId);

        synchronized(PushManager.callManager.dialingState) {
            SoundPlayer.getInstance().playPushCallTone();
        }

        long timeout;
        if (this.multilevelEnabled) {
            AppPreferences.getInstance().getSettingsManager().getSipSettings().getClass();
            timeout = (long) SipSettingsHelper.getPushTimeout();
        } else {
            timeout = 3L;
        }

        // The timeout is the push timeout in seconds plus 10 seconds, in milliseconds: without
        // multilevel, 3 s gives 13000 ms; a push timeout of 20 gives 30000 ms.
        this.timeoutTimer = new CallTimeoutTimer(timeout * 1000L + 10000L);
        this.timeoutTimer.start();
    }

    /**
     * Synchronized on this view model so responses are handled one at a time. Null callerIds,
     * responses after the timer was cancelled or expired, and callerIds other than pendingCallerId
     * are ignored. Requires startPushCall to have run, since timeoutTimer and pendingCallerId are
     * dereferenced.
     */
    public final synchronized void onPushCallRequest(final KeyServerResponse response, final String callerId) {
        if (callerId == null) {
            Log2.logAt(Log2.infoLevel, " callerId empty");
        } else if (this.timeoutTimer.isCancelled()) {
            Log2.logAt(Log2.infoLevel, " ignore  push call request  with callerId : " + callerId);
        } else {
            if (this.pendingCallerId.equals(callerId)) {
                Log2.logAt(Log2.infoLevel, "stopPushCallRequest and send ha ");
                if (this.timeoutTimer != null) {
                    this.timeoutTimer.cancelTimer();
                }

                SoundPlayer.getInstance().stopSound();
                // For multilevel calls, the response's isZrtpSupported sets ready and picks audio
                // format three when true, two when false.
                if (CallInfo.getInstance().getCallMode() == CallOptions.MULTILEVEL_CALL) {
                    this.ready = response.isZrtpSupported();
                    if (this.ready) {
                        AppPreferences.getInstance().getSettingsManager().getConfig().getSipAccount().getClass();
                        SipAccountSettings.setAudioFormatThree();
                    } else {
                        AppPreferences.getInstance().getSettingsManager().getConfig().getSipAccount().getClass();
                        SipAccountSettings.setAudioFormatTwo();
                    }

                    Level level = Level.INFO;
                    StringBuilder message = (new StringBuilder()).append(" is a multilevel call ==> retrieve protocol from response setSupportZrtp : ");
                    message.append(response.isZrtpSupported());
                    Log2.logAt(level, message.toString());
                }

                int responseCode = response.getCallResponse();
                int callType = CallInfo.getInstance().getCallType();
                // Any code other than 200 aborts; only 400 and 410 also play the unavailable tone,
                // whose completion then runs handleCallResult.
                if (responseCode != 200) {
                    if (responseCode == 400 || responseCode == 410) {
                        this.notifyClientUnavailable(callType);
                    }

                    Log2.logAt(Level.INFO, "abort call");
                } else {
                    // On 200, call type 2 starts a call thread with true, type 3 with false, and
                    // any other type publishes isZrtpSupported to continueCallState and sends the
                    // invite.
                    switch(callType - 1) {
                        case 1:
                            CallHandler.getInstance().startCallThread(PhoneNumberFormatter.format(callerId), true);
                            break;
                        case 2:
                            CallHandler.getInstance().startCallThread(PhoneNumberFormatter.format(callerId), false);
                            break;
                        default:
                            Log2.logAt(Level.INFO, "continue with call: " + response.getCallResponse());
                            this.continueCallState.postValue(response.isZrtpSupported());
                            PushManager.callManager.dialingState.sendInvite();
                            break;
                    }
                }
            }

        }
    }

    /**
     * Marks the end status as 1 and sets the disconnecting state before the hangup is sent.
     */
    public final void onUserHangUp() {
        Log2.logAt(Log2.infoLevel, "The user hangs up the call");
        CallInfo.getInstance().setEndCallStatus(1);
        PushManager.callManager.setStatusAsync(PushManager.callManager.disconnectingState);
        this.sendHangupRequest();
    }

    /**
     * Creates both LiveData objects and sets ready even when bundle is null; caller fields are set
     * only for a non-empty CALLER extra.
     */
    public final void loadExtras(Bundle bundle) {
        this.continueCallState = new MutableLiveData<>();
        this.navigation = new MutableLiveData<>();
        this.ready = true;
        if (bundle != null) {
            AppPreferences.getInstance().getSettingsManager().getSipSettings().getClass();
            // zrtpSupported and multilevelEnabled are copied from SipSettingsHelper, not from the
            // bundle.
            this.zrtpSupported = SipSettingsHelper.isRemoteAddressBook();
            AppPreferences.getInstance().getSettingsManager().getSipSettings().getClass();
            this.multilevelEnabled = SipSettingsHelper.isPushNotificationEnabled();
            this.callerId = bundle.getString("CALLER");
            this.callStatusLabel = bundle.getString("CALL_STATUS_LABEL");
            if (!TextUtils.isEmpty(this.callerId)) {
                String caller = this.callerId;
                // Keeps only the part before the first '@', e.g. "1234@host" becomes "1234".
                int atIndex = caller.indexOf('@');
                if (atIndex != -1) {
                    caller = caller.substring(0, atIndex);
                }

                this.callerId = caller;
                // A matching contact replaces callerId with its stored phone number and supplies
                // the name and type.
                ContactInfo contact = ContactsProvider.findContact(caller);
                if (contact != null) {
                    this.callerId = contact.getPhoneNumber();
                    this.callerName = contact.getDisplayName();
                    this.callerType = contact.getType();
                }

                // Without a contact name, a non-empty CALLER_NAME extra is used, otherwise the
                // callerId itself.
                if (TextUtils.isEmpty(this.callerName)) {
                    if (bundle.containsKey("CALLER_NAME") && !TextUtils.isEmpty(bundle.getString("CALLER_NAME"))) {
                        this.callerName = bundle.getString("CALLER_NAME");
                    } else {
                        this.callerName = this.callerId;
                    }
                }

                // CallInfo receives the number and, as its call id, the display name.
                CallInfo.getInstance().setCallNumber(this.callerId);
                CallInfo.getInstance().setCallId(this.callerName);
            }
        }
    }

    /**
     * Reports the audio format three setting, which onPushCallRequest turns on for multilevel
     * calls with isZrtpSupported.
     */
    public static boolean isSupported() {
        AppPreferences.getInstance().getSettingsManager().getConfig().getSipAccount().getClass();
        return SipAccountSettings.isUsingAudioFormatThree();
    }

    public final boolean hasCaller() {
        return !TextUtils.isEmpty(this.callerId);
    }

    public final void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public final void setDefaultEnabled(boolean defaultEnabled) {
        this.defaultEnabled = defaultEnabled;
    }

    public final void setOverrideFlag(Boolean overrideFlag) {
        this.overrideFlag = overrideFlag;
    }

    public final String getCallStatusLabel() {
        return this.callStatusLabel;
    }

    public final String getCallerId() {
        return this.callerId;
    }

    public final String getCallerName() {
        return this.callerName;
    }

    public final int getCallerType() {
        return this.callerType;
    }

    public final MutableLiveData<Boolean> getContinueCallState() {
        return this.continueCallState;
    }

    public final int getRetryCount() {
        return this.retryCount;
    }

    public final MutableLiveData getNavigation() {
        return this.navigation;
    }

    public final Boolean getOverrideFlag() {
        return this.overrideFlag;
    }

    public final boolean isReady() {
        return this.ready;
    }

    public final boolean isZrtpSupported() {
        return this.zrtpSupported;
    }

    public final boolean getDefaultEnabled() {
        return this.defaultEnabled;
    }

    /**
     * Local timeout for the push call; it ticks every second but only onFinish acts. The cancelled
     * flag is set both by cancelTimer and by expiry, and onPushCallRequest checks it to drop late
     * responses.
     */
    public final class CallTimeoutTimer extends CountDownTimer {
        private final long timeoutSeconds;
        private boolean cancelled;

        public CallTimeoutTimer(long millisInFuture) {
            super(millisInFuture, 1000L);
            // Kept only for the log line, e.g. 13000 ms logs 13.
            this.timeoutSeconds = millisInFuture / 1000L;
        }

        @Override
        public final void onTick(long millis) {
        }

        public final void cancelTimer() {
            this.cancelled = true;
            this.cancel();
        }

        @Override
        public final void onFinish() {
            this.cancelled = true;
            StringBuilder message = (new StringBuilder()).append(" local timeout for push call expired: ");
            message.append(this.timeoutSeconds);
            Log2.logAt(Level.INFO, message.toString());
            // On expiry the call is hung up and the call manager moves to its disconnecting state,
            // as handleCallResult does for types other than 2 and 3.
            PushCallViewModel.this.sendHangupRequest();
            PushManager.callManager.setStatusAsync(PushManager.callManager.disconnectingState);
        }

        public final boolean isCancelled() {
            return this.cancelled;
        }
    }
}
