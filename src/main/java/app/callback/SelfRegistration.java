/*
 * Runs the app's self-registration flow for a phone number and SIP account, and reports progress,
 * OTP results and errors to the UI through MutableLiveData fields on one lazily created instance.
 * startRegistration sends an ask-OTP request, and the request objects call back into this class.
 * parsePostResponse reads the user name, challenge and SMS gateway from a form-encoded reply,
 * builds a keyed digest answer and sends the create-account request. onAccountCreated then copies
 * the credentials into the SIP account and polls for activation. run picks a platform registration
 * or a SIM-change registration from the registration status stored in AppPreferences, which every
 * step reads and writes.
 */
package app.callback;

import app.registration.HttpCallback;

import android.os.Looper;
import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;

import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.beta.R;

import app.config.ServerUrls;
import app.config.SipAccountSettings;

import app.call.audio.AppSecurityController;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.logging.Level;

import app.core.DateDigestUtil;

import org.json.JSONObject;

import app.crash.SipSettingsHelper;

import app.invite.HttpUtil;

import app.log.Log2;

import app.context.AppPreferences;
import app.context.PushManager;

import app.call2.CallUtils;

import app.threads.AppThreads;

import app.info.AppInfo;

import app.registration.RegistrationStatus;


public final class SelfRegistration
implements SelfRegistrationController {
    /**
     * Counts calls to run, for the log tag only; it is static, so it keeps counting across the
     * instance's whole life.
     */
    private static int runCount = 0;
    private AppPreferences registrationSettings;
    private ServerUrls provisioning;
    private SipAccountSettings sipAccount;
    /**
     * Challenge hex string from the server's form reply. parsePostResponse uses it to build X, and
     * onAccountCreated sends it with each activation check.
     */
    private String challenge;
    /**
     * Set to 1 for platform registration and to 2 for SIM-change registration; parsePostResponse
     * turns it into the "(R001)" or "(R002)" message prefix.
     */
    private int registrationMode = 1;
    private MutableLiveData<Integer> askOtpResult;
    private MutableLiveData<Integer> checkOtpResult;
    private MutableLiveData<RegistrationStatus> statusResult;
    private MutableLiveData<String> errorMessage;
    private String phoneNumber;
    private static SelfRegistration instance;

    /**
     * Private so that callers go through getInstance. Settings are read here and read again at the
     * start of every run.
     */
    private SelfRegistration() {
        this.initSettings();
        this.askOtpResult = new MutableLiveData();
        this.checkOtpResult = new MutableLiveData();
        this.statusResult = new MutableLiveData();
        this.errorMessage = new MutableLiveData();
    }

    /**
     * Static helpers so that lambdas posted to the main handler can call setValue, which LiveData
     * only allows on the main thread.
     */
    public static void postStatus(SelfRegistration selfRegistration, RegistrationStatus registrationStatus) {
        selfRegistration.statusResult.setValue(registrationStatus);
    }

    public static void postErrorMessage(SelfRegistration selfRegistration, String message) {
        selfRegistration.errorMessage.setValue(message);
    }

    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static SelfRegistration getInstance() {
        if (instance == null) {
            instance = new SelfRegistration();
        }
        return instance;
    }

    /**
     * Stores status 300 before the request goes out. If the app stops mid-way, run sees 300 on the
     * next start and resumes the SIM-change path.
     */
    private void startSimChangeRegistration() {
        this.registrationMode = 2;
        this.registrationSettings.getClass();
        // AppPreferences.put takes the value first and the key second, here and throughout the
        // class.
        AppPreferences.getInstance().put(300, "RegistrationSettings.mStatus");
        this.postProgress(0, R.string.BB_TEXT_PROGRESS_STATUS_SELF_REGISTRATIONON_SIM_CHANGE);
        new HashMap();
        new app.registration.SelfRegistration(this).register();
    }

    private void initSettings() {
        this.registrationSettings = AppPreferences.getInstance().getSettingsManager().getRegistrationSettings();
        this.provisioning = AppPreferences.getInstance().getSettingsManager();
        this.sipAccount = AppPreferences.getInstance().getSettingsManager().getConfig().getSipAccount();
    }

    /**
     * Every progress update has state 1. On the main thread it is set at once; from any other
     * thread it is posted to the main handler, so observers always see it in order on the main
     * thread.
     */
    private void postProgress(int position, int messageID) {
        RegistrationStatus registrationStatus = new RegistrationStatus();
        registrationStatus.setProgress(position);
        registrationStatus.setMessageId(messageID);
        registrationStatus.setState(1);
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            this.statusResult.setValue(registrationStatus);
        } else {
            AppThreads.getInstance().getMainHandler().post(() -> postStatus(this, registrationStatus));
        }
    }

    /**
     * Sends number, platform and a debug flag as JSON to the ask-OTP request. Any exception is
     * only printed, so the caller gets no sign of failure.
     */
    public final void startRegistration(String phone) {
        try {
            this.phoneNumber = phone;
            JSONObject json = new JSONObject();
            json.put("number", phone);
            json.put("platform", "android");
            this.provisioning.getSipSettings().getClass();
            // Tests bit 2 of ApplicationInfo.flags, the debuggable flag: YES for a debuggable
            // build, NO otherwise.
            json.put("debug", (PrivateDroidApplication.getContext().getApplicationInfo().flags & 2) != 0 ? "YES" : "NO");
            new app.registration.SelfRegistration(this).askOtp(String.valueOf(json));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prefers the number from this session, then falls back to the one saveOtpRequested stored. An
     * empty string comes back when neither exists.
     */
    public final String getPhoneNumber() {
        if (!TextUtils.isEmpty(this.phoneNumber)) {
            return this.phoneNumber;
        }
        AppPreferences.getInstance().getSettingsManager().getSipSettings().getClass();
        return AppPreferences.getInstance().getString("ApplicationSettings.selfRegistrationPhone", "");
    }

    /**
     * Resets the value to -1 before returning, so a new observer does not act on an old result. It
     * uses setValue, so it must be called on the main thread.
     */
    public final MutableLiveData getAskOtpResult() {
        this.askOtpResult.setValue(-1);
        return this.askOtpResult;
    }

    public final MutableLiveData getCheckOtpResult() {
        this.checkOtpResult.setValue(-1);
        return this.checkOtpResult;
    }

    /**
     * Runs once an OTP was requested. It adds one to the stored request count (0 when absent),
     * saves the number for getPhoneNumber, and posts the result from any thread.
     */
    public final void saveOtpRequested(int result) {
        SipSettingsHelper sipSettingsHelper = SipSettingsHelper.getInstance();
        String phone = this.phoneNumber;
        AppPreferences appPreferences = AppPreferences.getInstance();
        sipSettingsHelper.getClass();
        appPreferences.put(1 + AppPreferences.getInstance().getInt(0, "ApplicationSettings.selfRegistrationCount"), "ApplicationSettings.selfRegistrationCount");
        AppPreferences.getInstance().put(phone, "ApplicationSettings.selfRegistrationPhone");
        this.askOtpResult.postValue(result);
    }

    /**
     * Stores status 200 only when it is not already set. It then shows 100% progress, resets the
     * wizard step and license activation status, and posts state 4 to observers.
     */
    public final void setRegistered() {
        Log2.logAt(Level.INFO, "set registered");
        this.registrationSettings.getClass();
        if (200 != RegistrationSettings.getStatus()) {
            this.registrationSettings.getClass();
            AppPreferences.getInstance().put(200, "RegistrationSettings.mStatus");
        }
        this.postProgress(100, R.string.BB_TEXT_PROGRESS_STATUS_SELF_REGISTRATIONON_CHECK_ACTIVATION);
        RegistrationStatus registrationStatus = new RegistrationStatus();
        registrationStatus.setState(4);
        AppPreferences.getInstance().getSettingsManager().getClass();
        ServerUrls.setWizardStep(1);
        AppPreferences.getInstance().getSettingsManager().getClass();
        AppPreferences.getInstance().put(0, "Settings.licenseActivationStatus");
        this.statusResult.postValue(registrationStatus);
    }

    /**
     * Labelled blocks set the exits. A code other than 200 leaves through failed and posts the
     * failure message. Five failed polls post the same message. A status that is already 200 at
     * the top of an attempt leaves through finished with no reconnect. Only a status that turns
     * 200 after a check reaches activated, which reloads and reconnects the SIP connector.
     */
    public final void onAccountCreated(int statusCode) {
        activated : {
            finished : {
                String text;
                failed : {
                    if (statusCode != 200) break failed;
                    Log2.logAt(Level.INFO, "account created");
                    SipAccountSettings sipAccountSettings = this.sipAccount;
                    this.registrationSettings.getClass();
                    String userName = RegistrationSettings.getUserName();
                    sipAccountSettings.getClass();
                    AppPreferences.getInstance().put(userName, "SipAccountSettings.mUserName");
                    // A crypto failure while storing the password shows the popup but does not
                    // stop the rest of the account setup.
                    try {
                        SipAccountSettings passwordTarget = this.sipAccount;
                        this.registrationSettings.getClass();
                        passwordTarget.setPassword(RegistrationSettings.getPassword());
                    }
                    catch (Exception exception) {
                        AppSecurityController.getInstance().getClass();
                        AppSecurityController.showCryptoErrorPopup(exception);
                    }
                    this.sipAccount.getClass();
                    // Uses a fixed default host when the stored SIP server IP is blank.
                    AppPreferences.getInstance().put(SipSettingsHelper.isBlank(SipAccountSettings.getSipServerIp()) ? "rendezvous.example" : SipAccountSettings.getSipServerIp(), "SipAccountSettings.mSipServerIp");
                    SipAccountSettings portTarget = this.sipAccount;
                    AppPreferences.getInstance().getSettingsManager().getConfig().getSipAccount().getClass();
                    int port = SipAccountSettings.getSipServerPort();
                    portTarget.getClass();
                    SipAccountSettings.setSipServerPort(port);
                    this.sipAccount.getClass();
                    AppPreferences.getInstance().put((byte)9, "SipAccountSettings.mObfuscationKey");
                    this.sipAccount.getClass();
                    AppPreferences.getInstance().put(Boolean.TRUE, "SipAccountSettings.mUseObfuscation");
                    this.registrationSettings.getClass();
                    RegistrationSettings.saveRegisteredImsi();
                    Level level = Log2.infoLevel;
                    StringBuilder stringBuilder = new StringBuilder("SelfRegistration.updateSettings() Saved registered IMSI ");
                    this.registrationSettings.getClass();
                    Log2.logAt(level, stringBuilder.append(AppPreferences.getInstance().getString("RegistrationSettings.mRegisteredImsi", "")).toString());
                    // Poll the activation state up to five times, waiting a little longer each time
                    int attempt = 1;
                    do {
                        this.registrationSettings.getClass();
                        if (RegistrationSettings.getStatus() != 200) {
                            // Progress climbs 65, 70, 75, 80, 85 over attempts 1 to 5. The waits
                            // of 5000 times attempt ms add up to 75 s in the worst case, and the
                            // calling thread is blocked for that time.
                            this.postProgress(5 * attempt + 60, R.string.BB_TEXT_PROGRESS_STATUS_SELF_REGISTRATIONON_CHECK_ACTIVATION);
                            app.registration.SelfRegistration request = new app.registration.SelfRegistration(this);
                            text = this.challenge;
                            this.registrationSettings.getClass();
                            request.checkAccountActivation(text, RegistrationSettings.getUserName());
                            SipSettingsHelper.sleep(5000 * attempt);
                            this.registrationSettings.getClass();
                            // Only a status that turns 200 during this check leads to the
                            // reconnect.
                            if (RegistrationSettings.getStatus() == 200) break activated;
                        } else break finished;
                    } while (++attempt <= 5);
                    text = PrivateDroidApplication.getContext().getString(R.string.BB_TEXT_SELF_REGISTRATION_FAILURE_EXIT);
                    this.errorMessage.postValue(text);
                    break finished;
                }
                text = PrivateDroidApplication.getContext().getString(R.string.BB_TEXT_SELF_REGISTRATION_FAILURE_EXIT);
                this.errorMessage.postValue(text);
            }
            return;
        }
        if (PushManager.getInstance().getSipConnector() != null) {
            PushManager.getInstance().getSipConnector().reloadSettings();
            PushManager.getInstance().getSipConnector().reconnect2(0);
        }
    }

    /**
     * Maps the request tag to a log line. For OTP requests it also passes the HTTP code to the
     * matching LiveData. A create-account error is only logged, and unknown tags are ignored.
     */
    public final void onHttpError(int code, String tag) {
        String message;
        switch (tag) {
            case "SelfRegistration/createaccount": 
                message = " self registration create account error";
                Log2.logAt(Level.WARNING, message);
                break;
            case "SelfRegistration/check_otp": 
                message = " self registration check otp error";
                Log2.logAt(Level.WARNING, message);
                this.checkOtpResult.postValue(code);
                break;
            case "SelfRegistration/ask_otp": 
                message = " self registration ask otp error";
                Log2.logAt(Level.WARNING, message);
                this.askOtpResult.postValue(code);
            }
    }

    @Override
    public final void onHttpConnectionFailure(int code, byte[] body, Exception exception, String tag) {
        String message;
        if (tag.equals("SelfRegistration/registration")) {
            Log2.logError("SelfRegistration.onHttpConnectionFailure() Error code: " + code + " Message: '" + new String(body), exception);
            message = new StringBuilder().append(PrivateDroidApplication.getContext().getString(R.string.BB_TEXT_SELF_REGISTRATION_FAILURE_EXIT)).append("\nError code: ").append(code).append(exception == null ? "" : "\nException: " + exception).toString();
            // Uses postValue on the main thread and a posted setValue elsewhere; both deliver the
            // message on the main thread.
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                this.errorMessage.postValue(message);
            } else {
                AppThreads.getInstance().getMainHandler().post(() -> postErrorMessage(this, message));
            }
            this.provisioning.getClass();
            HttpUtil.logFailure(ServerUrls.getBaseUrl(), exception);
        }
    }

    /**
     * Splits a reply such as "UserName=u1&challenge=ab..&smsgateway=%2B123" on '&' and '='. Names
     * are trimmed and lower-cased, so "UserName" becomes "username". Pairs with no '=' or an empty
     * name are skipped, and unknown names are ignored.
     */
    public final void parsePostResponse(String response) {
        int start = 0;
        while (start < response.length()) {
            int end = response.indexOf("&", start);
            if (end < 0) {
                end = response.length();
            }
            String pair = response.substring(start, end);
            int separator = pair.indexOf("=");
            if (separator > 0) {
                String name = pair.substring(0, separator).trim().toLowerCase(Locale.US);
                String value = pair.substring(separator + 1).trim();
                switch (name) {
                    case "username": {
                        this.registrationSettings.getClass();
                        AppPreferences.getInstance().put(value, "RegistrationSettings.mUserName");
                        break;
                    }
                    case "challenge": {
                        this.challenge = value;
                        break;
                    }
                    case "smsgateway": {
                        try {
                            // The gateway value is URL-decoded, so "%2B123" is stored as "+123".
                            String gateway = URLDecoder.decode(value, "UTF-8");
                            this.registrationSettings.getClass();
                            AppPreferences.getInstance().put(gateway, "RegistrationSettings.mServerPhoneNumber");
                        }
                        catch (UnsupportedEncodingException unsupportedEncodingException) {
                            Log2.logError("Unable to save SelfReg number - use default value", unsupportedEncodingException);
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            start = end + 1;
        }
        Level level = Log2.debugLevel;
        StringBuilder stringBuilder = new StringBuilder("SelfRegistration.parsePostResponse() userName = ");
        this.registrationSettings.getClass();
        Log2.logAt(level, stringBuilder.append(RegistrationSettings.getUserName()).toString());
        CallUtils.appendAndLog(new StringBuilder("SelfRegistration.parsePostResponse() challenge = "), this.challenge, Log2.debugLevel);
        this.registrationSettings.getClass();
        // Makes a new password only outside a SIM change (status 300), so a SIM-change
        // registration keeps the stored password. It uses 15 characters, each drawn by
        // SecureRandom from the 62 letters and digits.
        if (RegistrationSettings.getStatus() != 300) {
            AppPreferences settings = this.registrationSettings;
            StringBuffer stringBuffer = new StringBuffer(15);
            String alphabet = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
            Random random = new SecureRandom();
            for (int i = 0; i < 15; ++i) {
                stringBuffer.append(alphabet.charAt(random.nextInt(alphabet.length())));
            }
            String generatedPassword = stringBuffer.toString();
            settings.getClass();
            AppPreferences.getInstance().put(generatedPassword, "RegistrationSettings.mPassword");
        }
        this.registrationSettings.getClass();
        // When the registration settings have no user name or password, the SIP account's are
        // used. The else branch just reads the registration value again.
        String userName = RegistrationSettings.getUserName();
        if (userName.equals("")) {
            this.sipAccount.getClass();
            userName = SipAccountSettings.getUserName();
        } else {
            this.registrationSettings.getClass();
            userName = RegistrationSettings.getUserName();
        }
        String password;
        try {
            this.registrationSettings.getClass();
            if (RegistrationSettings.getPassword().equals("")) {
                password = this.sipAccount.getPassword();
            } else {
                this.registrationSettings.getClass();
                password = RegistrationSettings.getPassword();
            }
        }
        catch (GeneralSecurityException generalSecurityException) {
            AppSecurityController.getInstance().getClass();
            AppSecurityController.showCryptoErrorPopup(generalSecurityException);
            // An empty password is still hashed, so the request goes out with a digest built on
            // it.
            password = "";
        }
        StringBuilder stringBuilder2 = new StringBuilder(userName).append(":");
        this.registrationSettings.getClass();
        // The digest input is user:realm:password. The realm falls back to the default host when
        // none is stored, and getBytes uses the platform default charset.
        String digestInput = stringBuilder2.append(AppPreferences.getInstance().getString("RegistrationSettings.mRealm", "rendezvous.example")).toString() + ":" + password;
        byte[] digest = DateDigestUtil.md5(digestInput.getBytes());
        int length = digest.length;
        String x = "";
        // X is the digest XORed byte by byte with the hex challenge, built as hex from the last byte backwards
        for (int i = 0; i < digest.length; ++i) {
            int index = length - i - 1;
            byte digestByte = digest[index];
            // Rebuilds the byte as its unsigned value from 0 to 255, so 0xAB (-85 as a Java byte)
            // becomes 171.
            int unsigned = ((digestByte >>> 4 & 0xf) << 4) + (0xf & digestByte);
            String challenge = this.challenge;
            int offset = index * 2;
            // Needs at least two hex digits of challenge for every digest byte, 32 for MD5. Worked
            // case: digest byte 0xAB with challenge pair "0F" gives 0xA4, written "a4". A result
            // of 5 is padded to "05", so X is always two lowercase digits per byte in digest
            // order.
            int xored = Integer.parseInt(challenge.substring(offset, offset + 2), 16) ^ unsigned;
            String xoredHex = Integer.toString(xored, 16);
            if (xored < 16) {
                xoredHex = "0" + xoredHex;
            }
            x = xoredHex.concat(x);
        }
        Log2.logAt(Log2.debugLevel, new StringBuilder("SelfRegistration.getX() X = ").append(x).append(" (len=").append(x.length()).append(")").toString());
        // The message has the form "(R001):user;X", or "(R002):user;X" in SIM-change mode, and
        // goes with the phone number to the create-account request.
        StringBuilder stringBuilder3 = new StringBuilder(this.registrationMode == 1 ? "(R001)" : "(R002)").append(":");
        this.registrationSettings.getClass();
        String message = stringBuilder3.append(RegistrationSettings.getUserName()).append(";").append(x).toString();
        try {
            JSONObject json = new JSONObject();
            json.put("number", this.phoneNumber);
            json.put("message", message);
            new app.registration.SelfRegistration(this).createAccount(String.valueOf(json));
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Does nothing unless the build supports self-registration. With status 200 it acts only when
     * the SIM changed, status 300 resumes a SIM change, and status 400 starts a platform
     * registration in mode 1. Any other status leaves the flow untouched.
     */
    public final void run() {
        this.initSettings();
        Log2.logAt(Level.INFO, new StringBuilder("SelfRegistration-").append(runCount++).toString());
        if (!AppInfo.getInstance().supportsSelfRegistration()) {
            Log2.logAt(Log2.debugLevel, "SelfRegistration.run() Variant doesn't support selfreg");
            return;
        }
        this.registrationSettings.getClass();
        if (RegistrationSettings.getStatus() == 200) {
            PushManager.getInstance().getClass();
            if (!PushManager.isSimChanged2() || !AppInfo.getInstance().supportsSelfRegistration()) return;
            Log2.logAt(Log2.debugLevel, "SelfRegistration.run() SIM change detected");
            this.startSimChangeRegistration();
            return;
        }
        this.registrationSettings.getClass();
        if (RegistrationSettings.getStatus() == 300) {
            Log2.logAt(Log2.debugLevel, "SelfRegistration.run() Continuing SIM change from last session continuing...");
            this.startSimChangeRegistration();
            return;
        }
        this.registrationSettings.getClass();
        if (RegistrationSettings.getStatus() == 400) {
            this.registrationMode = 1;
            this.postProgress(0, R.string.BB_TEXT_PROGRESS_STATUS_SELF_REGISTRATIONON_CONNECTING);
            new app.registration.SelfRegistration(this).registerWithPlatform();
        }
    }

    @Override
    public final void onHttpConnectionSuccess(int position, int messageID, String tag) {
        if (!tag.equals("SelfRegistration/registration")) return;
        this.postProgress(position, messageID);
    }

    public final MutableLiveData<String> getErrorMessage() {
        return this.errorMessage;
    }

    public final MutableLiveData<RegistrationStatus> getStatus() {
        return this.statusResult;
    }

    /**
     * Uses postValue, so it can be called from any thread.
     */
    public final void postOtpError(int result) {
        this.checkOtpResult.postValue(result);
    }

    /**
     * Repeats the ask-OTP request with the number from the last startRegistration call.
     */
    public final void retryRegistration() {
        this.startRegistration(this.phoneNumber);
    }
}
