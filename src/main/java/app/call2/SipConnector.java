/*
 * Keeps a SIP account registered with its server and recovers from failures. The int state (100
 * disconnected, 101 connecting, 102 connected, 104 failed, 105 disconnecting) and retryAt link the
 * transaction callbacks to registerLoop. Failures call scheduleReconnect, which sets 104 and a
 * retry time, and registerLoop does work only after that time has passed. A register attempt
 * rebuilds the SipProvider, sends REGISTER and answers digest challenges by resending the same
 * request. keepAlive refreshes the registration under a partial wake lock that the success
 * response releases, and the success response also arms the register alarm. When an external
 * listener is set, transaction results go to it and most of the usual retry handling is skipped.
 */
package app.call2;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;


import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.beta.R;

import address.NameAddress;
import app.alarm.AlarmScheduler;
import auth.AuthorizationBuilder;
import app.callstate.CallStateMachine;
import app.callstate.HangingUpStatus;
import app.callstate.InvalidLicenseStatus;
import app.config.ConnectionSettings;
import app.core.NetworkUtils;
import app.config.ServerUrls;
import app.config.SipAccountSettings;
import app.context.AppPreferences;
import app.context.PushManager;
import app.core.ForegroundTracker;
import core.LoopTimer;
import app.core.NetworkChangeEvent;
import org.greenrobot.eventbus.EventBus;
import app.executor.ExecutorManager;
import app.executor.NamedTask;
import header.AllowHeader;
import header.AuthorizationHeader;
import header.ChallengeHeader;
import header.ContactHeader;
import header.ExpiresHeader;
import header.SipRequestLine;
import app.crash.SipSettingsHelper;
import app.info.AppInfo;
import app.keymanager.KeyManager2;
import app.license.LicenseManager;
import app.log.Log2;
import message.SipMessage;
import app.messaging2.MessageHandler;
import parser.RfcDateReader;
import provider.SipExpiresParser;
import provider.SipProvider;
import provider.SipProviderListener;
import provider.SipTimers;
import app.call.audio.AppSecurityController;
import stack.HostPort;
import transaction.SipTransaction;
import transaction.SipTransactionListener;
import app.dialog.NotificationHelper;
import app.dialog.TaskRunnable;
import app.invite.HttpUtil;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;

public final class SipConnector implements SipTransactionListener, SipProviderListener {
    /**
     * Static counter used only to number the LoopTimer names. startLoop increments it and
     * stopRegisterAlarm decrements it, so the first loop is named "SipConnectorLoop-0".
     */
    private static int loopCount;
    /**
     * Static, so it is shared by all instances. Background failures allowed before the long delay
     * and an error message; the default is 3, it is read from preferences, and setListener forces
     * it to 1.
     */
    private static int maxReconnects;
    /**
     * Last Authorization header this connector built. sendRegister reuses its nonce and raises its
     * nc, so a refresh can authenticate without a new challenge.
     */
    private AuthorizationHeader authorization;
    /**
     * "auth" when the last challenge offered any qop, otherwise null. It is sent unquoted in later
     * Authorization headers.
     */
    private String authQop;
    private SipAccountSettings account;
    /**
     * Expiry the server last granted in a Contact header, in seconds. Only logged; the refresh
     * alarm uses the configured timeout instead.
     */
    private int expiresSeconds;
    private NameAddress fromAddress;
    /**
     * One of 100, 101, 102, 104 or 105; stateName gives the labels. Change it only through
     * setState so the notification and the failure counter stay consistent.
     */
    private int state;
    private SipProvider sipProvider;
    private LoopTimer loopTimer;
    /**
     * When non-null, success, failure and timeout results go to this listener. The credential,
     * license and confirmation checks that would take the app offline are skipped.
     */
    private SipTransactionListener externalListener;
    /**
     * Set when a REGISTER is sent and cleared only by a success response. While it is true,
     * keepAlive does nothing.
     */
    private boolean registering;
    /**
     * Acquired in keepAlive and released in onTransSuccessResponse2, so the device stays awake
     * until the refresh is answered. Each keepAlive replaces the field with a new lock.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Wall-clock time in milliseconds after which a failed (104) connector may try again. A value
     * of 0 means the next loop pass retries at once.
     */
    private long retryAt;
    /**
     * Consecutive background failures, compared with maxReconnects. It is reset on connect, on a
     * missing network and once the limit is reached.
     */
    private int failureCount;
    /**
     * Network availability seen on the last check, shared by all instances. registerLoop posts a
     * NetworkChangeEvent only when the current value differs from it.
     */
    private static boolean lastDataState;
    /**
     * Run once by onDisconnected2 and then cleared, so a later disconnect without a new callback
     * runs nothing.
     */
    private static Runnable disconnectCallback;

    public SipConnector() {
        this.authorization = null;
        // Starting at 100 means the setState(100) inside startLoop sees no change and shows no
        // notification.
        this.state = 100;
        this.account = AppPreferences.getInstance().getSettingsManager().getConfig().getSipAccount();
        this.failureCount = 0;
        // The bare getClass() calls here and below only throw NullPointerException when the object
        // is null; they have no other effect.
        AppPreferences.getInstance().getSettingsManager().getConfig().getConnectionSettings().getClass();
        maxReconnects = AppPreferences.getInstance().getInt(3, "ConnectionSettings.mMaxReconnects");
        // The constructor leaves the state at 100, which registerLoop ignores. No connection is
        // made until something calls scheduleReconnect, for example through reconnect2 or restart.
        startLoop();
        this.log(Log2.infoLevel, "SIPCN Started");
        lastDataState = NetworkUtils.isNetworkAvailable(PrivateDroidApplication.getContext());
    }

    /**
     * One pass of the reconnect logic. It does work only when the state is 104 and retryAt has
     * passed, and checks run in this order: secure call, license signature, network, license
     * state, user confirmation, account configuration. Each blocking case either moves the state
     * to 100 or schedules another retry. Only when all checks pass does it set 101, build the
     * provider and send REGISTER.
     */
    private void registerLoop() {
        if (this.state != 104 || System.currentTimeMillis() <= this.retryAt) {

        } else {
            CallStateMachine callStateMachine = PushManager.callManager;
            // A running secure call postpones the attempt by 10 s without touching failureCount,
            // so calls in progress never trigger a reconnect.
            if (callStateMachine.isCurrent(callStateMachine.secureState)) {

                this.log(Log2.infoLevel, "SIPCN loop() - retry after failure - don't retry - secure call in progress - wait 10 seconds!");
                this.scheduleReconnect(10000);

            } else {

                this.log(Log2.infoLevel, "SIPCN loop() - retry after failure");

                // An invalid signature ends retrying: the state becomes 100, so the loop stays
                // idle until something schedules a reconnect.
                if (LicenseManager.getInstance().isSignatureInvalid()) {
                    this.setState(100);
                    CallStateMachine callStateMachine2 = PushManager.callManager;

                    InvalidLicenseStatus invalidLicenseStatus = callStateMachine2.idleState;
                    invalidLicenseStatus.reset();
                    callStateMachine2.setStatus(invalidLicenseStatus);
                } else {
                    boolean networkAvailable = NetworkUtils.isNetworkAvailable(PrivateDroidApplication.getContext());
                    // Comparing with the static lastDataState means the event is posted once per
                    // change in availability, not on every retry.
                    if (networkAvailable != lastDataState) {
                        EventBus.getDefault().post(new NetworkChangeEvent());
                    }

                    lastDataState = networkAvailable;
                    if (!networkAvailable) {
                        this.log(Log2.infoLevel, "SIPCN No data connection - wait and retry");
                        CallStateMachine callStateMachine3 = PushManager.callManager;
                        if (!callStateMachine3.isCurrent(callStateMachine3.secureState)) {

                            NotificationHelper.getInstance().showToastFromRes(R.string.IPHONE_CALL_UNREACH_GENERIC);
                        }

                        // A missing network is not counted as a failure: the counter is cleared
                        // and the normal re-register delay is used.
                        this.failureCount = 0;
                        this.scheduleReconnect(getReconnectDelay());
                        return;
                    }

                    this.log(Log2.infoLevel, "SIPCN sipConnector.onConnecting");

                    // License state 3 takes the app offline and shows the expired dialog. This
                    // check is skipped while an external listener is set.
                    if (LicenseManager.getInstance().getLicenseState() == 3 && this.externalListener == null) {
                        this.log(Log2.infoLevel, "SIPCN onConnecting() - invalid license - skipping connection");
                        this.setState(100);
                        CallStateMachine callStateMachine4 = PushManager.callManager;
                        InvalidLicenseStatus invalidLicenseStatus2 = callStateMachine4.idleState;

                        invalidLicenseStatus2.goOffline();
                        callStateMachine4.setStatus(invalidLicenseStatus2);
                        LicenseManager licenseManager2 = LicenseManager.getInstance();
                        Activity activity2 = PrivateDroidApplication.getCurrentActivity();

                        LicenseManager.showLicenseExpiredDialog(activity2, false);

                        return;
                    }


                    AppInfo.getInstance().getClass();
                    AppPreferences.getInstance().getSettingsManager().getClass();
                    if (ServerUrls.isUserConfirmationRequired() && this.externalListener == null) {
                        this.log(Log2.infoLevel, "SIPCN onConnecting() - waiting for user conf");
                        this.setState(100);
                        CallStateMachine callStateMachine5 = PushManager.callManager;
                        InvalidLicenseStatus invalidLicenseStatus3 = callStateMachine5.idleState;
                        invalidLicenseStatus3.reset();
                        callStateMachine5.setStatus(invalidLicenseStatus3);
                        return;
                    }
                    // Without a configured account the connector goes idle at 100, and nothing is
                    // retried.
                    if (!this.account.isConfigured()) {
                        this.log(Log2.debugLevel, "SIPCN onConnecting() - SIP account not configured: skipping connection");
                        this.setState(100);
                        CallStateMachine callStateMachine6 = PushManager.callManager;
                        InvalidLicenseStatus invalidLicenseStatus4 = callStateMachine6.idleState;
                        invalidLicenseStatus4.reset();
                        callStateMachine6.setStatus(invalidLicenseStatus4);
                    } else {
                        // Setting 101 first makes later loop passes do nothing while the attempt
                        // is in flight. The failure callbacks then decide whether to move back to
                        // 104.
                        this.setState(101);
                        try {
                            this.log(Log2.infoLevel, "SIPCN onConnecting()");
                            boolean unregister = false;
                            String host;
                            int port;
                            int protocol;
                            this.account.getClass();
                            // With a proxy enabled, its address, port and protocol are used as the
                            // outbound proxy. Otherwise the SIP server's own values are used.
                            if (AppPreferences.getInstance().getBoolean("SipAccountSettings.mUseProxy", false)) {
                                this.account.getClass();
                                host = AppPreferences.getInstance().getString("SipAccountSettings.mProxyIp", "");

                                this.account.getClass();
                                port = SipAccountSettings.getProxyPort();
                                this.account.getClass();
                                // The protocol preference defaults to 2, so TLS is used when
                                // nothing is stored.
                                protocol = AppPreferences.getInstance().getInt(2, "SipAccountSettings.mProxyProtocol");
                            } else {
                                this.account.getClass();

                                host = SipAccountSettings.getSipServerIp();
                                this.account.getClass();
                                port = SipAccountSettings.getSipServerPort();
                                this.account.getClass();

                                protocol = AppPreferences.getInstance().getInt(2, "SipAccountSettings.mSipProtocol");
                            }

                            // One-element transport list for SipProvider. A protocol value outside
                            // 0 to 2 leaves the entry as an empty string.
                            String[] stringArray = {""};
                            switch (protocol) {
                                case 0: {
                                    stringArray[0] = "tcp";
                                    break;
                                }
                                case 1: {
                                    stringArray[0] = "udp";
                                    break;
                                }
                                case 2: {
                                    stringArray[0] = "tls";
                                    break;
                                }
                            }
                            this.startProvider(stringArray, new HostPort(host, port));

                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                            Log2.logAt(Level.INFO, "PUSH_ SEND REGISTER " + simpleDateFormat.format(new Date()));
                            // unregister is always false here, so this path always sends a
                            // registration with a positive expiry.
                            this.sendRegister(unregister);
                        } catch (Throwable throwable) {
                            // With an external listener, a setup failure is reported as a timeout
                            // with a null transaction and the connector stops at 100 without
                            // retrying.
                            if (this.externalListener != null) {
                                this.externalListener.onTransTimeout2(null);
                                this.setState(100);
                                return;
                            }
                            AppPreferences.getInstance().getSettingsManager().getConfig().getConnectionSettings().getClass();
                            // Network type 1 logs the failure with its stack trace; any other type
                            // logs only the message as a warning.
                            if (NetworkUtils.getNetworkType() == 1) {
                                Log2.logError("SIPCN SipConnector().registerWithSIPServer Unable to register due to network problem", throwable);
                            } else {


                                this.log(Log2.warningLevel, new StringBuilder("SIPCN SipConnector().registerWithSIPServer Unable to register due to network problem ").append(throwable.getMessage()).toString());
                            }
                            this.handleFailure(throwable);
                        }
                    }

                }
            }
        }
    }

    /**
     * Builds and sends one REGISTER through a new SipTransaction whose callbacks come back to this
     * object. An unregister carries Expires 0. A refresh carries the larger of getRegisterTimeout
     * and registerExpire, for example 540 against the default 1800 gives 1800. When an earlier
     * challenge was answered, a fresh Digest header is added using the stored nonce and the next
     * nonce count. A crypto failure while reading the password shows a popup, and no request is
     * sent.
     */
    private void sendRegister(boolean unregister) {
        try {
            this.log(Log2.infoLevel, "sendMessage()");

            // Marks a register as in flight; keepAlive checks this flag to avoid sending a second
            // one.
            this.registering = true;

            SipMessage sipRequest = SipSettingsHelper.createRegisterRequest(this.sipProvider, this.fromAddress, this.fromAddress, this.buildLocalUri());
            if (unregister) {

                this.log(Log2.infoLevel, "SipConnector.sendRegister() UnRegistering...");
                sipRequest.addHeader(new ExpiresHeader("0"));
            } else {
                int timeout = SipConnector.getRegisterTimeout();
                AppPreferences.getInstance().getSettingsManager().getConfig().getConnectionSettings().getClass();
                if (timeout > AppPreferences.getInstance().getInt(1800, "ConnectionSettings.registerExpire")) {
                    timeout = SipConnector.getRegisterTimeout();
                } else {
                    AppPreferences.getInstance().getSettingsManager().getConfig().getConnectionSettings().getClass();
                    timeout = AppPreferences.getInstance().getInt(1800, "ConnectionSettings.registerExpire");
                }
                this.log(Log2.infoLevel, "sendRegisterMessage() setting reg expiry = " + timeout);
                sipRequest.addHeader(new ExpiresHeader(timeout));
            }
            sipRequest.addHeader(new AllowHeader("INVITE, ACK, CANCEL, OPTIONS, BYE, REFER, NOTIFY, MESSAGE, SUBSCRIBE, INFO"));
            if (this.authorization != null) {
                String nonce = this.authorization.getParam("nonce");
                AuthorizationHeader wwwAuth = authorization;
                String nc=wwwAuth.getParam("nc");
                // nc is hexadecimal. A stored nc of "00000001" is parsed as 1 and sent as
                // "00000002"; a header without nc starts the count at "00000001".
                int old = nc == null ? 0 : Integer.parseInt(nc, 16);
                String incremented=String.format("%08x", old+1);
                AuthorizationHeader digestHeader = new AuthorizationHeader("Digest");
                digestHeader.setParam("username", SipAccountSettings.getUserName());
                digestHeader.setParam("realm", SipAccountSettings.getRealm());
                digestHeader.setParam("nonce", nonce);
                digestHeader.setParam("opaque", "");
                digestHeader.setParam("uri", sipRequest.getRequestUri().getAddress().toString());
                digestHeader.setParamUnquoted("qop", this.authQop);
                digestHeader.setParamUnquoted("nc", incremented);
                sipRequest.addHeader(new AuthorizationBuilder(digestHeader, account.getPassword()).build());
                // The new header replaces the stored one, so the next refresh counts on from this
                // nc.
                this.authorization = digestHeader;
            }

            // The transaction reports back to this object, which drives onTransSuccessResponse2,
            // onTransFailureResponse or onTransTimeout2.
            new SipTransaction(this.sipProvider, sipRequest, this).start();
            this.log(Log2.debugLevel, "SipConnector.sendRegisterUnregister() Requested to send msg.");
        } catch (GeneralSecurityException e) {
            AppSecurityController.getInstance().getClass();
            AppSecurityController.showCryptoErrorPopup(e);
        }
    }

    /**
     * The notification is updated only when the state actually changes, and its flag is true only
     * for 102. Entering 102 clears failureCount, so the background failure limit counts only
     * consecutive failures.
     */
    private void setState(int state) {
        if (this.state != state) {
            NotificationHelper.getInstance().showSipNotification(state == 102);
        }

        this.state = state;
        if (this.isConnected()) {
            this.failureCount = 0;
        }
        this.log(Log2.infoLevel, new StringBuilder("SIPCN state changed to ").append(this.stateName()).toString());
    }

    /**
     * The only place that sets 104. Example: a delay of 500 at time T sets retryAt to T+500, and
     * the first loop pass after that retries.
     */
    private void scheduleReconnect(int delay) {
        this.retryAt = System.currentTimeMillis() + delay;
        this.setState(104);
    }

    /**
     * In the foreground every failure retries after 500 ms. In the background the first failures
     * retry after 5 s. When failureCount reaches maxReconnects, the counter resets, the configured
     * re-register delay is used and an error message may be shown. With the default of 3, failures
     * one and two wait 5 s and the third waits getReconnectDelay().
     */
    private void handleFailure(Throwable throwable) {
        if (ForegroundTracker.getInstance().isInForeground()) {
            this.log(Log2.infoLevel, "SIPCN SetStateFailed - inForeground, reconnect");
            this.scheduleReconnect(500);

        } else {
            int retryDelay = 5000;

            if (++this.failureCount >= maxReconnects) {
                retryDelay = getReconnectDelay();
                this.failureCount = 0;
                String message = null;

                Log2.logError("SIPCN SipConnector.onConnectionTerminated - Stop attempt ", throwable);

                this.account.getClass();

                // When HttpUtil.handleConnectionError returns true, no message is built here.
                if (HttpUtil.handleConnectionError(SipAccountSettings.getSipServerIp(), throwable)) {
                } else if (throwable instanceof SocketException) {

                    String format = PrivateDroidApplication.getContext().getString(R.string.DROID_REGISTRATION_ERROR_SIP_PORT_CLOSE);
                    Object[] args = new Object[1];
                    SipProvider provider = this.sipProvider;

                    // -1 stands in for the port when no provider exists.
                    args[0] = provider != null ? provider.getListeningPoint().getPort() : -1;
                    message = String.format(format, args);
                } else if (throwable instanceof UnknownHostException) {

                    message = PrivateDroidApplication.getContext().getString(R.string.QTN_VOIP_ERROR_HOST_UNREACHABLE);
                } else if (throwable instanceof IOException) {

                    message = PrivateDroidApplication.getContext().getString(R.string.DROID_REGISTRATION_ERROR_TIMEOUT);
                } else if (!(throwable instanceof NullPointerException)) {
                    String title = PrivateDroidApplication.getContext().getString(R.string.IPHONE_UNREACH_TITLE);
                    if (throwable != null) {

                        title = new StringBuilder().append(title).append("\n").append(throwable.getMessage()).append(" (").append(throwable.getClass().getName()).append(")").toString();
                    }

                    message = title;
                }

                if (message != null) {
                    Log2.logAt(Log2.infoLevel, "SIPCN Showing connection error dialog: " + message);
                    NotificationHelper.getInstance().showNetworkError(message);
                }
            }

            this.scheduleReconnect(retryDelay);
        }
    }

    // Runs one pass of the register loop and forces a reconnect on errors
    public static void runRegisterLoop(SipConnector sipConnector) {
        try {
            // Any exception from registerLoop, including one thrown by its own checks, is turned
            // into a retry after 500 ms, so the loop never stops on an error.
            sipConnector.registerLoop();
        } catch (Exception e) {
            Log2.logError("SIPCN Exception in registerLoop - force reconnect", e);
            sipConnector.scheduleReconnect(500);
        }
    }

    /**
     * Safe to call repeatedly: it returns when there is no provider. The finally block drops the
     * reference even when stop() throws, so a new provider can always be created.
     */
    private void stopProvider() {
        if (this.sipProvider == null) {
            return;
        }

        this.log(Log2.infoLevel, "SIPCN Shutting down SipProvider");
        try {
            this.sipProvider.stop();
        } catch (Throwable throwable) {
            Log2.logError("SIPCN Stopping SipProvider", throwable);
        } finally {
            this.sipProvider = null;
        }
    }

    /**
     * Gives "sips:" + user name + "@" + the provider's via address. Needs a live sipProvider.
     */
    private NameAddress buildLocalUri() {
        StringBuilder builder = new StringBuilder("sips:");
        this.account.getClass();
        String localUri = builder.append(SipAccountSettings.getUserName()).append("@").append(this.sipProvider.getViaAddress()).toString();
        return new NameAddress(localUri);
    }

    /**
     * Register expiry in seconds: the stored value with a default of 540, where a stored 0 means
     * 3600.
     */
    private static int getRegisterTimeout() {
        int value;
        AppPreferences.getInstance().getSettingsManager().getConfig().getConnectionSettings().getClass();
        value = AppPreferences.getInstance().getInt(540, "ConnectionSettings.mRegTimeout");
        if (value == 0) {
            value = 3600;
        }
        return value;
    }

    /**
     * Replaces any existing provider with a new one for the given transports and outbound proxy.
     * It also sets the global SipTimers values and user agent, and builds fromAddress from the
     * account. Callers must ensure the account settings are loaded, since fromAddress and the
     * logged URIs come from them.
     */
    private void startProvider(String[] transports, HostPort hostPort) {
        this.stopProvider();
        AppPreferences advancedSipSettings = AppPreferences.getInstance().getSettingsManager().getConfig().getAdvancedSip();
        LicenseManager.getInstance().getClass();
        String buildVer = LicenseManager.getAppVersion();
        // Spaces are removed from the maker and model, so "A B" becomes "AB", giving version,
        // space, maker-model, slash, OS release.
        StringBuffer sb = new StringBuffer(buildVer).append(" ").append(Build.MANUFACTURER.replaceAll(" ", "")).append("-").append(Build.MODEL.replaceAll(" ", "")).append("/").append(Build.VERSION.RELEASE);
        int timerDefault = 3000;
        advancedSipSettings.getClass();
        // These write static fields, so the values apply to every SipProvider, not just this one.
        SipTimers.timerT1 = AppPreferences.getInstance().getInt(timerDefault, "AdvancedSipSettings.T1");
        timerDefault = 16000;
        SipTimers.timerT2 = AppPreferences.getInstance().getInt(timerDefault, "AdvancedSipSettings.T2");
        timerDefault = 17000;
        SipTimers.timerT4 = AppPreferences.getInstance().getInt(timerDefault, "AdvancedSipSettings.T4");
        timerDefault = 90000;
        SipTimers.timerD = AppPreferences.getInstance().getInt(timerDefault, "AdvancedSipSettings.TD");
        SipTimers.userAgent = SipTimers.serverName = sb.toString();
        StringBuilder nameBuilder = new StringBuilder("\"");
        this.account.getClass();

        StringBuilder stringBuilder = nameBuilder.append(SipAccountSettings.getUserName()).append("\"<sips:");
        this.account.getClass();

        // fromAddress has the form "user"<sips:uri> and serves as both From and To in
        // sendRegister.
        this.fromAddress = new NameAddress(stringBuilder.append(SipAccountSettings.getSipUri()).append(">").toString());

        Level level = Log2.debugLevel;
        StringBuilder localUri = new StringBuilder("SIPCN local address = ");
        this.account.getClass();
        String message = localUri.append(SipAccountSettings.getSipUri()).toString();
        this.log(level, message);
        // The provider is created before the handler and listener are attached and before start(),
        // so no message arrives before they are in place.
        this.sipProvider = new SipProvider(transports);

        CallHandler callHandler = CallHandler.getInstance();
        this.sipProvider.addHandler(SipProvider.MESSAGE_HANDLER, callHandler);
        this.sipProvider.addListener(this);

        message = new StringBuilder("SIPCN via address: ").append(this.sipProvider.getViaAddress()).toString();
        this.log(Log2.debugLevel, message);



        Level level2 = Log2.debugLevel;

        StringBuffer stringBuffer = new StringBuffer("SIPCN server = ");
        this.account.getClass();
        StringBuffer server = stringBuffer.append(SipAccountSettings.getSipServerIp()).append(":");
        this.account.getClass();
        // This log always shows the SIP server, even when hostPort points to a proxy.
        this.log(level2, server.append(SipAccountSettings.getSipServerPort()).toString());
        this.sipProvider.setOutboundProxy(hostPort);

        this.sipProvider.start();
        if (this.sipProvider != null && this.sipProvider.getOutboundProxy() != null) {
            this.sipProvider.setOutboundProxyString(this.sipProvider.getOutboundProxy().toString());
        }
    }

    /**
     * Final step of any disconnect: the provider is dropped and the pending callback runs once.
     */
    private void onDisconnected2() {
        this.log(Log2.infoLevel, "SIPCN onDisconnected()");
        this.stopProvider();
        Runnable runnable = disconnectCallback;
        if (runnable != null) {
            runnable.run();
            disconnectCallback = null;
        }
    }

    /**
     * When the app comes to the foreground after a failure, resetStatus sets retryAt to 0 while
     * the state stays 104, so the next loop pass retries at once.
     */
    public final void onForegroundEvent() {
        this.log(Log2.infoLevel, "SIPCN SipConnector.onForegroundEvent()");
        boolean reconnect = this.state == 104 ? true : false;
        if (reconnect) {
            this.log(Log2.infoLevel, "SIPCN SipConnector.onForegroundEvent() forceResetStatus");
            this.resetStatus();
        }
    }

    /**
     * Only a failed connector reacts. A delay of 0 makes the next loop pass retry.
     */
    public final void onNetworkReconnect2() {
        this.log(Log2.infoLevel, "SIPCN onNetworkReconnect()");
        if (this.state == 104) {
            scheduleReconnect(0);
        }
    }

    /**
     * Works from any state: even a connected connector moves to 104, and the next attempt rebuilds
     * the provider.
     */
    public final void reconnect2(int delay) {
        this.log(Log2.infoLevel, "SIPCN reconnect(" + delay + ")");
        this.scheduleReconnect(delay);
    }

    /** Takes the account settings again and registers anew. */
    public final void restart() {
        this.reloadSettings();
        this.reconnect2(0);
    }

    /**
     * Overwrites maxReconnects from preferences, which also undoes the value of 1 set by
     * setListener.
     */
    public final void reloadSettings() {
        this.account = AppPreferences.getInstance().getSettingsManager().getConfig().getSipAccount();
        AppPreferences.getInstance().getSettingsManager().getConfig().getConnectionSettings().getClass();
        maxReconnects = AppPreferences.getInstance().getInt(3, "ConnectionSettings.mMaxReconnects");
    }

    /**
     * Refreshes the registration on the executor when no register is in flight. A partial wake
     * lock is held until onTransSuccessResponse2 releases it. Any exception in the task schedules
     * a retry after 5 s.
     */
    public final void keepAlive() {
        if (!this.registering) {
            ExecutorManager.getInstance().submit(new NamedTask() {
                @Override
                public final void doWork() {
                    if (sipProvider == null) {
                        log(Log2.infoLevel, "SIPCN sendKeepAlive - No sip connection available - do nothing");

                    } else {
                        try {
                            log(Log2.debugLevel, "SIPCN registerHandler - refresh registration");
                            log(Log2.debugLevel, "SIPCN Acquiring wake lock until registration is done");
                            // "power" is the Context.POWER_SERVICE name, so the cast to
                            // PowerManager holds.
                            PowerManager powerManager = (PowerManager) PrivateDroidApplication.getContext().getSystemService("power");
                            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RegisterWakeLock:");
                            wakeLock.acquire();
                            registerNow(SipConnector.this);
                            MessageHandler.getInstance().onSipKeepAlive();
                            KeyManager2.getInstance().checkPendingTasks();
                            // Grace-period state 2 triggers a license refresh on each keepAlive.
                            if (LicenseManager.getInstance().getGracePeriodState() == 2) {
                                log(Log2.infoLevel, "SIPCN sendKeepAlive - refresh license due to GRACE_PERIOD_OVER and receiveOnly mode");
                                LicenseManager.getInstance().refreshLicenseAfterGracePeriod();
                            }
                        } catch (Exception e) {
                            log(Log2.errorLevel, new StringBuilder("SIPCN sendKeepAlive - Exception during wakeup, wait 5 seconds and retry ").append(e.getMessage()).toString());
                            scheduleReconnect(5000);
                        }

                    }
                }

                @Override
                public final String getTaskName() {
                    return "registerRunnable";
                }
            });
        }
    }

    /**
     * Sets the static maxReconnects to 1 for all instances.
     */
    public final void setListener(SipTransactionListener externalListener) {
        this.externalListener = externalListener;
        maxReconnects = 1;
    }

    /**
     * Starts the timer only when none is running. Repeated calls therefore add no extra loops or
     * loop names; each start first resets the state to 100.
     */
    public final void startLoop() {
        LoopTimer loopTimer = this.loopTimer;
        if (loopTimer == null || !loopTimer.isRunning()) {
            this.setState(100);
            // 1000 ms period.
            this.loopTimer = new LoopTimer(1000L, new TaskRunnable(this, 1), new StringBuilder("SipConnectorLoop-").append(loopCount++).toString());
            this.loopTimer.start();
        }
    }

    @Override
    public final void onTransFailureResponse(SipTransaction transaction, SipMessage response) {
        int code = response.getStatusLine().getCode();
        this.log(Log2.infoLevel, "SIPCN onTransFailureResponse with code=" + code);
        // isNewChallenge stops repeated answers: a second 401 with the same nonce and no stale
        // flag falls to the branches below instead of resending.
        if (code == 401 && response.hasHeader("WWW-Authenticate") && isNewChallenge(transaction.getRequest(), response.getChallenge())) {

            SipMessage request = transaction.getRequest();
            SipRequestLine requestLine = request.getRequestLine();
            // The request line is stepped and added again so the resent request differs from the
            // one just refused.
            requestLine.increment();
            request.addHeader(requestLine);
            ChallengeHeader challenge = response.getChallenge();
            String qop = challenge.getParam("qop");
            SipAccountSettings accountSettings = this.account;
            String realm = challenge.getParam("realm");
            accountSettings.getClass();
            // The server's realm is saved to preferences, and later Digest headers in sendRegister
            // read it from there.
            AppPreferences.getInstance().put(realm, "SipAccountSettings.mRealm");
            this.account.getClass();
            this.log(Log2.infoLevel, new StringBuilder("SIPCN Setting the realm returned by the server: ").append(SipAccountSettings.getRealm()).toString());
            this.authQop = qop != null ? "auth" : null;
            // Cleared first so that, if building fails, the stored header cannot be reused. The
            // request is still resent.
            authorization = null;
            try {
                String requestUri = request.getRequestUri().getAddress().toString();
                String authQop = this.authQop;
                this.account.getClass();
                String userName = SipAccountSettings.getUserName();
                String password = this.account.getPassword();
                // The stored header is what sendRegister later reuses for refreshes.
                authorization = new AuthorizationBuilder("REGISTER", requestUri, challenge, authQop, userName, password).build();
                request.addHeader(authorization);
            } catch (GeneralSecurityException e) {
                AppSecurityController.getInstance().getClass();
                AppSecurityController.showCryptoErrorPopup(e);
            }
            SipProvider sipProvider = this.sipProvider;
            new SipTransaction(sipProvider, request, this).start();
        } else {
            if (this.externalListener != null) {

                this.externalListener.onTransFailureResponse(transaction, response);
                return;
            }
            if (code == 403 || code == 401) {
                if (this.isConnected()) {
                    // a refused refresh: register again, and a refusal then takes the app offline below
                    this.scheduleReconnect(ForegroundTracker.getInstance().isInForeground() ? 500 : getReconnectDelay());
                } else {
                    this.log(Log2.infoLevel, "SIPCN SipConnector.onTransFailureResponse() Incorrect Credentials  - Disconnect and standby <<<");
                    // The status code is inserted into the credentials message, for example 403.
                    String message = String.format(PrivateDroidApplication.getContext().getString(R.string.QTN_VOIP_ERROR_CREDENTIALS), new Object[]{Integer.valueOf(code)});
                    NotificationHelper.getInstance().postToastMessage(message);
                    this.setState(100);

                    CallStateMachine callStateMachine = PushManager.callManager;
                    InvalidLicenseStatus invalidLicenseStatus = callStateMachine.idleState;
                    invalidLicenseStatus.reset();
                    callStateMachine.setStatus(invalidLicenseStatus);

                    PushManager pushManager = PushManager.getInstance();
                    Context context = PrivateDroidApplication.getContext();
                    pushManager.getClass();
                    // The push alarm is cancelled, so nothing wakes the app to register again
                    // until something new starts a connection.
                    PushManager.cancelAlarmFor(context);

                }
            } else if (this.state == 101 || this.state == 102) {
                this.scheduleReconnect(ForegroundTracker.getInstance().isInForeground() ? 500 : getReconnectDelay());
            }
        }
    }

    /** A challenge is answered once: again only when it brings a new nonce or calls the answered one stale. */
    private static boolean isNewChallenge(SipMessage request, ChallengeHeader challenge) {
        // A request that carries no Authorization header yet is always answered.
        String answered = request.getHeader("Authorization");
        return answered == null || "true".equalsIgnoreCase(challenge.getParam("stale"))
                || !new AuthorizationHeader("Authorization", answered).getParam("nonce").equals(challenge.getParam("nonce"));
    }

    @Override
    public final void onTransTimeout2(SipTransaction transaction) {
        this.log(Log2.infoLevel, "SIPCN onTransTimeout()");
        int state = this.state;
        if (state == 101 || state == 102) {
            if (ForegroundTracker.getInstance().isInForeground()) {
                this.log(Log2.infoLevel, "SIPCN in foreground - reconnect");
                this.scheduleReconnect(500);
            } else {
                this.scheduleReconnect(getReconnectDelay());
            }
        }
        SipTransactionListener listener = this.externalListener;
        if (listener != null) {

            this.externalListener.onTransTimeout2(transaction);
        }
    }

    @Override
    public final void onTransSuccessResponse2(SipTransaction transaction, SipMessage response) {
        boolean displayErrorToUser = false;

        this.log(Log2.infoLevel, "onTransSuccessResponse()");
        // The state before this response is saved because setState(102) below would otherwise hide
        // whether this is a first connect or a refresh.
        int state = this.state;

        if (this.externalListener != null) {
            this.externalListener.onTransSuccessResponse2(transaction, response);
            return;
        }

        if (this.state == 105) {
            displayErrorToUser = true;
        }

        if (displayErrorToUser) {
            this.setState(100);
            this.onDisconnected2();
        } else {
            this.setState(102);
            if (this.wakeLock == null || !this.wakeLock.isHeld()) {
                if (this.wakeLock == null) {
                    this.log(Log2.warningLevel, "SIPCN Register is done but wakeLock is null");
                } else if (!this.wakeLock.isHeld()) {
                    this.log(Log2.warningLevel, "SIPCN Register is done but wakeLock is not held");
                }
            } else {
                this.log(Log2.debugLevel, "SIPCN Register is done - releasing wakeLock");
                this.wakeLock.release();
            }
            // Alarm 2 fires after the configured timeout: for 540 s that is 540000 ms.
            // stopRegisterAlarm cancels the same id.
            AlarmScheduler.scheduleAlarm(PrivateDroidApplication.getContext(), 2, SipConnector.getRegisterTimeout() * 1000);
            if (response.hasHeader("Contact")) {
                ContactHeader contact = response.getContact();
                if (contact.hasParam("expires")) {
                    String expires = contact.getParam("expires");
                    int seconds = -1;
                    if (expires != null) {
                         // A date form gives the seconds left until that time, with a past date
                         // clamped to 0. Otherwise the value is read as a number of seconds. A
                         // missing value stays -1.
                         if (expires.indexOf("GMT") >= 0) {
                            RfcDateReader dateReader = new RfcDateReader(expires);
                            SipExpiresParser expiresParser = new SipExpiresParser(dateReader.read());
                            Date date = expiresParser.toDate();
                            long difference = date.getTime() - System.currentTimeMillis();

                            seconds = (int) (difference / 1000);
                            if (seconds < 0) {
                                seconds = 0;
                            }
                        } else {
                            SipExpiresParser expiresParser = new SipExpiresParser(expires);
                            seconds = expiresParser.getSeconds();
                         }
                    }

                    this.log(Log2.debugLevel, "SIPCN >>>> Response has expiry = " + seconds);
                    this.expiresSeconds = seconds;

                    this.log(Log2.debugLevel, new StringBuilder("SIPCN onTransSuccessResponse() setting reg expiry = ").append(this.expiresSeconds).append(" but ignore it!").toString());
                }
            }
            // Cleared only here, so keepAlive stays blocked until a register succeeds.
            this.registering = false;
            if (state != 102)
            {
                this.log(Log2.infoLevel, "SIPCN onConnected");
                CallHandler.getInstance().getClass();
                // Listening for incoming calls starts only when no call is active.
                if (!CallHandler.isInCall()) {
                    CallHandler.getInstance().listenForIncomingCalls();
                }

                AppSecurityController.getInstance().dismissNetworkErrorDialog();
                CallStateMachine callStateMachine3 = PushManager.callManager;
                callStateMachine3.setStatus(callStateMachine3.registeringState);
             }
        }
    }

    /**
     * Stores the callback, then unregisters when connected: state 105 plus an Expires 0 REGISTER,
     * and the success response finishes the disconnect. Without a live registration, the provider
     * is stopped and the callback runs at once. Any exception still runs onDisconnected2, so the
     * callback is not lost on errors.
     */
    public final void disconnect2(Runnable callback) {
        this.log(Log2.infoLevel, "SIPCN disconnect(Runnable)");
        disconnectCallback = callback;
        this.log(Log2.infoLevel, "SIPCN disconnect()");
        SipTimers.reset();
        try {
            if (this.sipProvider != null) {
                if (this.isConnected()) {
                    this.setState(105);
                    this.sendRegister(true);
                } else {
                    this.sipProvider.stop();
                    this.onDisconnected2();
                }
                this.log(Log2.infoLevel, "SIPCN SipConnector.closeSIPProvider() Connections closed.");
            } else {
                this.log(Log2.debugLevel, "SIPCN SipConnector.closeSIPProvider() Nothing to close.");
                this.onDisconnected2();
            }
        } catch (Throwable ex) {
            Log2.logError("SIPCN SipConnector.closeSIPProvider() while halting the sip provider", ex);
            this.onDisconnected2();
        }
    }

    /**
     * retryAt of 0 means a failed connector retries on the next loop pass, and failureCount of 0
     * restarts the background failure limit.
     */
    public final void resetStatus() {
        AppSecurityController.getInstance().dismissNetworkErrorDialog();
        this.retryAt = 0;
        this.failureCount = 0;
    }

    /**
     * Returns null when no provider exists. If the password cannot be read, a popup is shown and
     * the call is created with an empty password.
     */
    public final app.call.CallHandler newCall() {
        String realm;
        if (this.sipProvider == null) {
            log(Log2.warningLevel, "SIPCN SipConnector.getNewCall(), SIP Provider is null");
            return null;
        }
        String str = "";
        try {
            str = account.getPassword();
        } catch(GeneralSecurityException e) {
              AppSecurityController.getInstance().getClass();
              AppSecurityController.showCryptoErrorPopup(e);
        }
        SipProvider sipProvider = this.sipProvider;
        StringBuilder sb = new StringBuilder("sips:");
        this.account.getClass();
        String fromUri = sb.append(SipAccountSettings.getSipUri()).toString();
        String localUri = this.buildLocalUri().toString();
        this.account.getClass();
        String username = SipAccountSettings.getUserName();
        this.account.getClass();
        realm = SipAccountSettings.getRealm();
        CallHandler instance = CallHandler.getInstance();
        return new app.call.CallHandler(sipProvider, fromUri, localUri, username, realm, str, instance);
    }

    /**
     * Stops the loop timer and cancels register alarm 2, so neither reconnects nor scheduled
     * refreshes occur until startLoop runs again.
     */
    public final void stopRegisterAlarm() {

        LoopTimer loopTimer = this.loopTimer;
        if (loopTimer != null && loopTimer.isRunning()) {
            this.loopTimer.stop();
            --loopCount;
        }

        this.log(Log2.infoLevel, "SIPCN Removing register alarm");
        AlarmScheduler.cancelAlarm(
                PrivateDroidApplication.getContext(), 2);
    }

    /**
     * With an external listener, the loss is reported as a timeout with a null transaction and the
     * connector stops at 100. Otherwise an active call is ended with a connection error, the loss
     * counts as a failure so a retry is scheduled, and the call status returns to idle unless a
     * secure call is current.
     */
    public final void onConnectionTerminated2(Exception exception) {
        this.log(Log2.infoLevel, "SIPCN onConnectionTerminated()");
        if (this.externalListener != null) {
            this.externalListener.onTransTimeout2(null);
            this.setState(100);
            return;
        }
        if (PushManager.callManager.isInCallState()) {

            CallHandler.getInstance().getClass();
            CallHandler.clearSecureCall();
            CallInfo.getInstance().setEndCallStatus(4);
            PushManager.callManager.disconnectingState.getClass();
            HangingUpStatus.showHangupError(R.string.QTN_CALL_CONNECTION_ERROR);
            CallStateMachine callStateMachine = PushManager.callManager;
            callStateMachine.setStatus(callStateMachine.disconnectingState);
        }

        this.handleFailure(exception);

        CallStateMachine callStateMachine2 = PushManager.callManager;
        if (!callStateMachine2.isCurrent(callStateMachine2.secureState)) {
            CallStateMachine callStateMachine3 = PushManager.callManager;
            InvalidLicenseStatus invalidLicenseStatus = callStateMachine3.idleState;
            invalidLicenseStatus.reset();
            callStateMachine3.setStatus(invalidLicenseStatus);
        }
    }

    /**
     * Package-level access lets the keepAlive task send a refresh; it is never an unregister.
     */
    static void registerNow(SipConnector sipConnector) {
        sipConnector.sendRegister(false);
    }

    /**
     * Converts the configured seconds to milliseconds, so a frequency of 60 gives 60000.
     */
    private static int getReconnectDelay() {
        AppPreferences.getInstance().getSettingsManager().getConfig().getConnectionSettings().getClass();
        int retryDelay = ConnectionSettings.getReRegFrequency();
        return retryDelay * 1000;
    }

    private String stateName() {
        // 103 has no label and falls to "UNKNOWN".
        switch (this.state) {
            case 100:
                return "DISCONNECTED";
            case 101:
                return "CONNECTING";
            case 102:
                return "CONNECTED";
            case 104:
                return "FAILED";
            case 105:
                return "DISCONNECTING";
            default:
                return "UNKNOWN";
        }
    }

    private void log(Level level, String message) {
        // Each line is prefixed with the current state, so the logs show the state at the moment
        // of each event.
        message = new StringBuffer("SIPCN [SIP CONNECTOR] state=").append(this.stateName()).append(": ").append(message).toString();
        Log2.logAt(level, message);
    }

    @Override
    public final void onTransProvisionalResponse2(SipTransaction transaction, SipMessage response) {
        this.log(Log2.infoLevel, "SIPCN onTransProvisionalResponse()");
    }

    static {
        // Defaults used before any instance reads preferences.
        maxReconnects = 3;
        loopCount = 0;
    }

    /**
     * Needs a live sipProvider.
     */
    public final String getViaAddress() {
        return this.sipProvider.getViaAddress();
    }

    public final boolean isConnected() {
        return this.state == 102;
    }
}
