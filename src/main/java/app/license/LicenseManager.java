/*
 * Singleton that sends activation, status and CALL-right requests to the license server and
 * receives their results as the LicenseListener it hands to each LicenseRequester. It then updates
 * the grace period and stored license data in DateStore and LicenseCache, and forwards each result
 * to the static listener list. Network or parameter failures (codes -1, -2, -6) open a 60-minute
 * grace period, during which failures are reported as success. getLicenseState combines the grace
 * period, the cached status and the stored expiry date. Every request is skipped while
 * isLicenseBlocked holds.
 */
package app.license;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import app.callstate.CallStateMachine;
import app.callstate.InvalidLicenseStatus;
import app.config.DateStore;
import app.config.ServerUrls;
import app.config.SipAccountSettings;
import app.context.AppPreferences;
import app.context.PushManager;
import app.core.DateDigestUtil;
import app.device.ImsiReader;
import app.info.AppInfo;
import app.log.Log2;
import app.crash.SipSettingsHelper;
import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.android.activity.LicenseStatusActivity;
import com.garvirio.beta.R;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;
import org.apache.commons.ssl.util.Hex;

public final class LicenseManager implements LicenseListener {

    private static LicenseManager instance;
    /**
     * Static flag read by isLicenseBlocked; the constructor sets it from the stored preference, so
     * it only changes when an instance is created.
     */
    private static boolean licenseDisabled = false;
    /**
     * Static, so registered listeners are kept when resetInstance swaps the singleton; every
     * callback walks the list by index.
     */
    protected static Vector<LicenseListener> listeners = new Vector<LicenseListener>();

    /**
     * Filled by loadPublicKey in the constructor; it stays null when loading throws, and
     * getPublicKey then returns null.
     */
    private static RSAPublicKey publicKey;
    /**
     * Set to true only by error code -3 in the two error callbacks; a new instance from
     * resetInstance starts at false.
     */
    private boolean signatureInvalid = false;
    /**
     * Keeps ensureActivated from starting a second activation; cleared when an activation result
     * arrives, whether ok or error.
     */
    private boolean activationInProgress = false;

    private static String appVersion = null;

    private final DateStore gracePeriodStore;
    private final ServerUrls serverUrls;

    /**
     * Built once and then reused; it is rebuilt while empty. For example, version name "5.0" gives
     * "5.0-22.1.1899-android", which is sent as appId.
     */
    public static String getAppVersion() {
        if (appVersion == null || appVersion.equals("")) {
            final String softwareVersion = AppInfo.getInstance().getVersionName();
            appVersion = softwareVersion;
            appVersion += "-22.1.1899";
            appVersion += "-android";
        }
        return appVersion;
    }

    private LicenseManager() {
        // One settings-manager object serves as the ServerUrls source and also provides the
        // DateStore; the chained assignment sets serverUrls first.
        gracePeriodStore = (this.serverUrls = AppPreferences.getInstance().getSettingsManager()).getDateStore();
        // Licensing is disabled when the stored enabled index reads 0; any other value leaves it
        // enabled.
        licenseDisabled = AppPreferences.getInstance().getInt(1, "LicenseSettings.mEnabledIndex") == 0;
        // A key failure is only logged, so the manager is still created, with a null public key.
        try {
            loadPublicKey();
        } catch (Exception e) {
            Log2.logError("Error loading x509 cert", e);
        }
    }

    /**
     * Add a {@link LicenseListener} to be notified on license changes
     * 
     * @param listener the listener
     */
    public static void addListener(final LicenseListener listener) {
        // The contains check keeps each listener in the list at most once, so it is notified once
        // per event.
        if (!listeners.contains(listener))
            listeners.addElement(listener);
    }

    /**
     * Compute the MD5 hex of the account URI to be sent on requests
     * 
     * Where md5 is [sips:username@ip-address]
     * 
     * @return the hashed account URI
     * @throws LicenseException
     */
    public static String getAccountSipUri() throws LicenseException {
        // Callers such as buildRequestParams let this exception propagate; request methods turn it
        // into error code -6.
        if (!AppPreferences.getInstance().getSettingsManager().getConfig().getSipAccount().isConfigured()) {
            throw new LicenseException("Account not configured");
        }
        final String identifierString = "sips:" + SipAccountSettings.getUserName() + "@" + SipAccountSettings.getSipServerIp();
        return Hex.encode(DateDigestUtil.md5(identifierString.getBytes()));
    }

    /**
     * Compute user identity to be sent on requests
     * 
     * Where md5 is [sips:username@ip-address | sips:virtual_phone_number@ip-address]
     * 
     * @return the user identity
     * @throws LicenseException
     */
    public static String getUserIdentity() throws LicenseException {
        if (!AppPreferences.getInstance().getSettingsManager().getConfig().getSipAccount().isConfigured()) {
            throw new LicenseException("Account not configured");
        }
        // Defaults to the idv3 form. When no virtual number is set, the whole value is replaced by
        // "idv2:" plus the account URI hash. Otherwise "idv3:" is followed by the MD5 hex of
        // "sips:<virtual number>@<server ip>".
        String userId = "idv3:";
        final String virtualPhoneNumber = SipAccountSettings.getVirtualPhoneNumber();
        if ("".equals(virtualPhoneNumber)) {
            userId = "idv2:" + getAccountSipUri();
        } else {
            final String identifierString = "sips:" + virtualPhoneNumber + "@" + SipAccountSettings.getSipServerIp();
            userId += Hex.encode(DateDigestUtil.md5(identifierString.getBytes()));
        }
        return userId;
    }

    /**
     * Return this instance of {@link LicenseManager} singleton
     * 
     * @return the instance of LicenseManager
     */
    public static LicenseManager getInstance() {
        if (instance == null) {
            instance = new LicenseManager();
        }
        return instance;
    }

    /**
     * Build request parameters base
     * 
     * @return the parameters
     * @throws LicenseException
     */
    private static String buildRequestParams() throws LicenseException {
        final StringBuilder url = new StringBuilder();
        // With the useIdv3 preference, the identity from getUserIdentity is used as is. Otherwise
        // the IMSI is used, or the account URI hash when no IMSI can be read, and that value is
        // hashed with MD5 once more.
        String imsi = null;
        if (AppPreferences.getInstance().getBoolean("LicenseSettings.useIdv3", false)) {
            imsi = getUserIdentity();
        } else {
            imsi = ImsiReader.getImsi();
            if (imsi == null) {
                imsi = getAccountSipUri();
            }
            if (imsi == null) {
                throw new LicenseException("Unable to read device IMEI instead of IMSI");
            }
            imsi = Hex.encode(DateDigestUtil.md5(imsi.getBytes()));
        }
        // The result has the form
        // "md5deviceId=idv2:<hex>&md5imsi=<hex>&appId=<version>[&username=<name>]"; callers add it
        // after the endpoint's "?".
        url.append("md5deviceId=");
        url.append("idv2:");
        url.append(getAccountSipUri());
        url.append("&md5imsi=");
        url.append(imsi);
        String username = "no_username";
        // An exception here is ignored and leaves the name "no_username". That value is not blank,
        // so it is still sent.
        try {
            AppPreferences.getInstance().getSettingsManager().getConfig().getSipAccount();
            username = SipAccountSettings.getUserName();
        } catch (Exception ex) {
        }
        url.append("&appId=");
        url.append(getInstance().getAppVersion());
        // The username parameter is left out only when the name is blank.
        if (!SipSettingsHelper.isBlank(username)) {
            url.append("&username=");
            url.append(username);
        }
        return url.toString();
    }

    /**
     * Load the public key certificate
     * 
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     */
    private static void loadPublicKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        // BigInteger(byte[]) reads the bytes as two's complement, so a leading zero byte keeps the
        // modulus positive.
        final String modulusString = "00D7D86A7BF7293C371087AA7E05A8913EC9CFEF3CDE5DDF1E8DB3727D5BCA9C8CA05DDA5553E29C0E6A0C130B850C3B88D303ACEB061E0B86E2258F38354F923F";
        final String publicExponentString = "010001";
        final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        final RSAPublicKeySpec keySpec = new RSAPublicKeySpec(new BigInteger(Hex.decode(modulusString)), new BigInteger(Hex
                .decode(publicExponentString)));
        LicenseManager.publicKey = (RSAPublicKey) keyFactory.generatePublic(keySpec);
    }

    /**
     * Remove a {@link LicenseListener} to be notified on license changes
     * 
     * @param listener the listener
     */
    public static void removeListener(final LicenseListener listener) {
        if (listeners.contains(listener))
            listeners.removeElement(listener);
    }

    /**
     * Show the license status screen, at most once every 31 days unless requested manually
     * 
     * @param context,
     *            can be null
     * @param showManually
     *            if true the screen is shown regardless of the last time it was shown
     */
    public static void showLicenseExpiredDialog(final Activity context, final boolean showManually) {
        // Demo builds never record or show this screen.
        if (AppInfo.getInstance().isDemo()) {
            return;
        }
        // The stored timestamp defaults to the epoch, so the first call always qualifies. For
        // example, 40 days gives days=40 > 31 and the screen is shown; exactly 31 full days does
        // not qualify.
        final Date timer = AppPreferences.getInstance().getDate("LicenseSettings.licenseExpiredDialogTimer", new Date(0L));
        final long days = (System.currentTimeMillis() - timer.getTime()) / 86400000L;
        final boolean is31days = days > 31L;
        if (is31days || showManually) {
            // The timestamp is updated even when context is null, so the next 31 days are
            // suppressed although nothing was shown.
            AppPreferences.getInstance().put(new Date().getTime(), "LicenseSettings.licenseExpiredDialogTimer");
            if (context != null) {
                final Intent samsungIntent = new Intent();
                samsungIntent.setClass(context, LicenseStatusActivity.class);
                samsungIntent.setFlags(805437444);
                context.startActivity(samsungIntent);
            }
        }
    }

    /**
     * Implementation of LicenseListener.
     */
    public final void onLicenseActivationError(final int errorCode) {
        this.activationInProgress = false;
        Log2.logAt(Log2.warningLevel, "LicenseManager.onLicenseActivationError " + errorCode);
        // Code -3 is recorded as an invalid signature here and also disconnects in the else branch
        // below.
        if (errorCode == -3) {
            this.signatureInvalid = true;
        }
        // Codes -1, -2 and -6 go through the grace period. This class itself reports -6 when the
        // request parameters cannot be built.
        if (errorCode == -1 || errorCode == -2 || errorCode == -6) {
            // First failure with no grace date: a deadline 60 minutes ahead is stored (Calendar
            // field 12 is MINUTE) and listeners are told activation is ok. The own
            // onLicenseActivationOk is not called, so no status request follows and the grace date
            // stays set.
            if (this.gracePeriodStore.getGraceDate().compareTo(DateStore.NOT_SET) == 0) {
                Log2.logAt(Log2.warningLevel, "Start grace period");
                final Calendar c = Calendar.getInstance();
                c.add(12, 60);
                this.gracePeriodStore.setGraceDate(c.getTime());
                for (int i = 0; i < listeners.size(); ++i) {
                    ((LicenseListener) listeners.elementAt(i)).onLicenseActivationOk();
                }
                return;
            }
            // Once the grace date has passed, the failure is passed on as an error, and a license
            // state of 3 also forces the call machine offline. While still inside the window,
            // listeners get activation ok instead.
            if (this.getGracePeriodState() == 2) {
                Log2.logAt(Log2.warningLevel, "Grace period is finished");
                // getLicenseState may itself clear the stored activation ID and expiry date before
                // returning 3.
                if (this.getLicenseState() == 3) {
                    Log2.logAt(Log2.warningLevel, "goOfflineWithInvalidLicense");
                    final CallStateMachine callManager = PushManager.callManager;
                    final InvalidLicenseStatus connectionState = callManager.idleState;
                    connectionState.goOffline();
                    callManager.setStatus(connectionState);
                }
                for (int i = 0; i < listeners.size(); ++i) {
                    ((LicenseListener) listeners.elementAt(i)).onLicenseActivationError(errorCode);
                }
            } else {
                Log2.logAt(Log2.warningLevel, "Grace period - return ok");
                for (int i = 0; i < listeners.size(); ++i) {
                    ((LicenseListener) listeners.elementAt(i)).onLicenseActivationOk();
                }
            }
        } else {
            // Invalid signature: the idle state is reset and made current, without touching stored
            // license data.
            if (errorCode == -3) {
                Log2.logAt(Log2.warningLevel, "Disconnect from sip - invalid signature");
                final CallStateMachine callManager = PushManager.callManager;
                final InvalidLicenseStatus connectionState = callManager.idleState;
                connectionState.reset();
                callManager.setStatus(connectionState);
            } else if (errorCode == -4 || errorCode == -5) {
                Log2.logAt(Log2.warningLevel, "Disconnect from sip - activation returns ko");
                final CallStateMachine callManager = PushManager.callManager;
                final InvalidLicenseStatus connectionState = callManager.idleState;
                connectionState.reset();
                callManager.setStatus(connectionState);
                this.gracePeriodStore.setActivationId("--------");
                this.gracePeriodStore.setLicenseExpiryDate("----");
                if (LicenseCache.getInstance().getLicenseStatus().getType() == 0) {
                    LicenseCache.getInstance().setNoTrialAllowed();
                }
            }
            // Every code outside the grace-period group, including values not tested above,
            // reaches listeners as an activation error.
            for (int i = 0; i < listeners.size(); ++i) {
                ((LicenseListener) listeners.elementAt(i)).onLicenseActivationError(errorCode);
            }
        }
    }

    /**
     * Implementation of LicenseListener.
     */
    public final void onLicenseAuthorizationError(final int errorCode) {
        // Mirrors onLicenseActivationError for right checks, but success is reported as access
        // granted and failures as denial; activationInProgress is not touched.
        Log2.logAt(Log2.warningLevel, "LicenseManager.onLicenseAuthorizationError " + errorCode);
        if (errorCode == -3) {
            this.signatureInvalid = true;
        }
        if (errorCode == -1 || errorCode == -2 || errorCode == -6) {
            // First failure: a 60-minute grace window starts, and access is granted meanwhile.
            if (this.gracePeriodStore.getGraceDate().compareTo(DateStore.NOT_SET) == 0) {
                Log2.logAt(Log2.warningLevel, "Start grace period");
                final Calendar c = Calendar.getInstance();
                c.add(12, 60);
                this.gracePeriodStore.setGraceDate(c.getTime());
                for (int i = 0; i < listeners.size(); ++i) {
                    ((LicenseListener) listeners.elementAt(i)).onLicenseAccessGranted();
                }
                return;
            }
            // Going through onLicenseAuthorizationDenied also clears the grace date. The next
            // network failure therefore opens a fresh 60-minute window.
            if (this.getGracePeriodState() == 2) {
                Log2.logAt(Log2.warningLevel, "Grace period is finished - return denied");
                this.onLicenseAuthorizationDenied(PrivateDroidApplication.getContext().getString(R.string.QTN_LICENSE_ALERT_AUTHORIZATION_RESILIENCE_ERROR));
            } else {
                Log2.logAt(Log2.warningLevel, "Grace period - return granted");
                for (int i = 0; i < listeners.size(); ++i) {
                    ((LicenseListener) listeners.elementAt(i)).onLicenseAccessGranted();
                }
            }
        } else {
            // Every other code, including -3, is reported as a denial with the same localized
            // reason.
            this.onLicenseAuthorizationDenied(PrivateDroidApplication.getContext().getString(R.string.QTN_LICENSE_ALERT_AUTHORIZATION_RESILIENCE_ERROR));
        }
    }

    /**
     * Implementation of LicenseListener.
     */
    public final void onLicenseAccessGranted() {
        // A granted right ends any running grace period, so a later failure starts a new 60-minute
        // window.
        this.gracePeriodStore.setGraceDate(DateStore.NOT_SET);
        for (int i = 0; i < listeners.size(); ++i) {
            ((LicenseListener) listeners.elementAt(i)).onLicenseAccessGranted();
        }
    }

    /**
     * Implementation of LicenseListener.
     */
    public final void onLicenseAuthorizationDenied(final String reason) {
        this.gracePeriodStore.setGraceDate(DateStore.NOT_SET);
        Log2.logAt(Log2.errorLevel, "LicenseManager.onLicenseAuthorizationDenied() Reason: " + reason);
        for (int i = 0; i < listeners.size(); ++i) {
            ((LicenseListener) listeners.elementAt(i)).onLicenseAuthorizationDenied(reason);
        }
    }

    /**
     * Implementation of LicenseListener.
     */
    public final void onLicenseActivationOk() {
        // Clears the in-progress flag so ensureActivated can run again, resets the grace date,
        // then asks for the license status. That result arrives later through
        // onLicenseStatusObtained or an error callback.
        this.activationInProgress = false;
        this.gracePeriodStore.setGraceDate(DateStore.NOT_SET);
        this.requestLicenseStatus();
        Log2.logAt(Log2.infoLevel, "LicenseManager.onLicenseActivationOk()");
        for (int i = 0; i < listeners.size(); ++i) {
            ((LicenseListener) listeners.elementAt(i)).onLicenseActivationOk();
        }
    }

    /**
     * Implementation of LicenseListener.
     */
    public final void onLicenseStatusObtained(final int type, final TimestampRange validityRange, final int credit, final String activationId) {
        this.gracePeriodStore.setGraceDate(DateStore.NOT_SET);
        Log2.logAt(Log2.infoLevel, "LicenseManager.onLicenseStatusObtained() type=" + type + " validityRange=" + validityRange + " credit=" + credit);
        // Cached right responses are dropped and their expiry timers cancelled, so the next
        // checkRight asks the server under the new status.
        LicenseCache.getInstance().clearCache();
        if (listeners != null) {
            for (int i = 0; i < listeners.size(); ++i) {
                ((LicenseListener) listeners.elementAt(i)).onLicenseStatusObtained(type, validityRange, credit, activationId);
            }
        }
    }

    /**
     * Implementation of LicenseListener.
     */
    public final void onLicenseExpired(final int type, final TimestampRange validityRange, final int credit, final String activationId) {
        // Resets the grace date like the other server answers, but leaves the cached responses in
        // place.
        this.gracePeriodStore.setGraceDate(DateStore.NOT_SET);
        Log2.logAt(Log2.warningLevel, "LicenseManager.onLicenseExpired() type=" + type + " validityRange=" + validityRange + " credit=" + credit);
        if (listeners != null) {
            for (int i = 0; i < listeners.size(); ++i) {
                ((LicenseListener) listeners.elementAt(i)).onLicenseExpired(type, validityRange, credit, activationId);
            }
        }
    }

    /**
     * Perform a refresh of the license to understand how to handle the license in GRACE_PERIOD_OVER
     */
    public final void refreshLicenseAfterGracePeriod() {
        // Any runtime exception from ensureActivated is logged and swallowed, so this is safe to
        // call from state-machine code.
        Log2.logAt(Log2.infoLevel, "activateInGracePeriodOver() - GRACE_PERIOD_OVER refresh license");
        try {
            this.ensureActivated();
        } catch (Exception ex) {
            Log2.logError("goOfflineWithInvalidLicense - Unable to refresh license", ex);
        }
    }

    /**
     * Send an activation request to the license server unless the license is blocked,
     * SSL authentication is pending or another activation is running.
     */
    public final void ensureActivated() {
        // Guards in order: licensing blocked, account registration still pending, then an
        // activation already running; each returns without sending anything.
        if (LicenseManager.isLicenseBlocked()) {
            return;
        }
        if (PrivateDroidApplication.needsAccountRegistration()) {
            Log2.logAt(Log2.infoLevel, "LicenseManagerRequester.RequestTask() is Waiting for SSL authentication");
            return;
        }
        if (this.activationInProgress) {
            Log2.logAt(Log2.infoLevel, "Skip ensureActivated --> another activation is running");
            return;
        }
        // Set before the request is scheduled; one of the two result callbacks clears it.
        this.activationInProgress = true;
        if (LicenseManager.isLicenseBlocked()) {
            return;
        }
        // The stored activation code is appended last, after the common identity parameters.
        final String activationCode = this.gracePeriodStore.getActivationCode();
        try {
            final String licenseActivationURL = this.serverUrls.getBaseUrl() + "LicenceServer/activate?" + buildRequestParams() + "&activationCode=" + activationCode;
            // Request kinds 101, 102 and 103 are used here for activation, status and right check;
            // this manager is passed as the result listener.
            final LicenseRequester licenseRequester = new LicenseRequester(this, 101, licenseActivationURL, this);
            licenseRequester.scheduleRequest();
        } catch (LicenseException e) {
            Log2.logError("Unable to activate license", e);
            // Parameter failures are reported as -6, which takes the grace-period branch of the
            // error handler.
            this.onLicenseActivationError(-6);
        }
    }

    /**
     * Return the grace period state
     * 
     * @return 0 when not set, 1 when still valid, 2 when over
     */
    public final int getGracePeriodState() {
        // NOT_SET gives 0; any other date gives 1 until it is in the past, then 2. For example, a
        // grace date of 11:00 checked at 11:01 is before now, so the state is 2.
        int state = 0;
        if (this.gracePeriodStore.getGraceDate().compareTo(DateStore.NOT_SET) == 0) {
            state = 0;
        } else {
            state = 1;
            if (this.gracePeriodStore.getGraceDate().before(new Date())) {
                state = 2;
            }
        }
        Log2.logAt(Log2.debugLevel, "Grace period is " + ((state != 0) ? ((state != 2) ? ((state == 1) ? "GRACE_PERIOD_VALID" : "INVALID") : "GRACE_PERIOD_OVER") : "GRACE_PERIOD_NOT_SET"));
        return state;
    }

    /**
     * Request the license state
     */
    public final void requestLicenseStatus() {
        // Status request failures are reported through the activation error path with -6, so they
        // are covered by the grace period as well.
        if (LicenseManager.isLicenseBlocked()) {
            return;
        }
        try {
            final String licenseStatusURL = this.serverUrls.getBaseUrl() + "LicenceServer/license?" + buildRequestParams();
            final LicenseRequester licenseRequester = new LicenseRequester(this, 102, licenseStatusURL, this);
            licenseRequester.scheduleRequest();
        } catch (LicenseException e) {
            Log2.logError("Unable to get license status", e);
            this.onLicenseActivationError(-6);
        }
    }

    /**
     * Compute the license state from the grace period, the cached status and the stored expiry date
     * 
     * @return 1 when the license is considered valid, 2 when the cached license is not valid, 3 when the stored license was cleared
     */
    public final int getLicenseState() {
        // While the grace window is running, the license counts as valid whatever the cached
        // status is.
        if (this.getGracePeriodState() == 1) {
            return 1;
        }
        final LicenseStatus licenseStatus = LicenseCache.getInstance().getLicenseStatus();

        // Cached type 10 clears the stored ID and expiry and reports 3.
        if (licenseStatus.getType() == 10) {
            this.gracePeriodStore.setActivationId("--------");
            this.gracePeriodStore.setLicenseExpiryDate("----");
            return 3;
        }
        // Unknown status (type 0, or no validity range): the result depends on the grace period
        // and the stored expiry date.
        if (licenseStatus.getType() == 0 || licenseStatus.getValidity() == null) {
            if (this.getGracePeriodState() == 2) {
                final String date = this.gracePeriodStore.getLicenseExpiryDate();
                try {
                    // An empty stored date skips parsing and falls through to return 3. A future
                    // date, such as expiry tomorrow, returns 1 even though the grace period is
                    // over.
                    if (!TextUtils.isEmpty(date) && DateDigestUtil.parseTimestamp(date).after(new Date())) {
                        Log2.logAt(Log2.infoLevel, "Grace period over but stored license expiration date is not passed - return true");
                        return 1;
                    }
                } catch (ParseException pe) {
                    Log2.logAt(Log2.infoLevel, "Grace period over and error parsing stored license expiration date - clear stored license and return false");
                    this.gracePeriodStore.setActivationId("--------");
                    this.gracePeriodStore.setLicenseExpiryDate("----");
                    return 3;
                }
                Log2.logAt(Log2.infoLevel, "License unknown and grace period over - clear stored license and return false");
                // Placeholders are written only when some date was stored; the result is 3 either
                // way.
                if (!TextUtils.isEmpty(date)) {
                    this.gracePeriodStore.setActivationId("--------");
                    this.gracePeriodStore.setLicenseExpiryDate("----");
                }
                return 3;
            }
            // Reached only when the grace state is 0, because state 1 returned earlier and state 2
            // returned above.
            Log2.logAt(Log2.infoLevel, "License unknown and grace period not set - return true until license server is available");
            return 1;
        } else {
            // Known status: valid or not depending only on its validity range, with 2 meaning not
            // valid.
            if (licenseStatus.getValidity().isValid()) {
                return 1;
            }
            return 2;
        }
    }

    /**
     * Check the CALL right, using a cached response when available, otherwise asking the license server.
     */
    public final void checkRight() {
        if (LicenseManager.isLicenseBlocked()) {
            return;
        }
        // A cached CALL response is used until its expiry task removes it or clearCache drops it.
        final CachedResponse  cachedResponse = LicenseCache.getInstance().getCachedResponse();
        // A cached answer is replayed through the same callbacks as a server answer, so listeners
        // cannot tell the two apart.
        if (cachedResponse != null) {
            Log2.logAt(Log2.infoLevel, "Found a valid cached response with value " + cachedResponse.isGranted());
            if (cachedResponse.isGranted()) {
                this.onLicenseAccessGranted();
            } else {
                this.onLicenseAuthorizationDenied(cachedResponse.getReason());
            }
        } else {
            Log2.logAt(Log2.infoLevel, "No valid cached response - check on server");
            try {
                // Only the CALL right is ever queried here, matching the single key that
                // getCachedResponse reads.
                final String url = this.serverUrls.getBaseUrl() + "LicenceServer/authorized?" + buildRequestParams() + "&rightId=" + "CALL";
                final LicenseRequester requester = new LicenseRequester(this, 103, url, this);
                requester.scheduleRequest();
            } catch (LicenseException e) {
                Log2.logError("Unable to check right", e);
                // Failures go through onLicenseAuthorizationError with -6, so a grace period can
                // still grant access.
                this.onLicenseAuthorizationError(-6);
            }
        }
    }

    /**
     * Return the activation ID of the stored license
     * 
     * @return the activation ID of the stored license
     */
    public static String getActivationId() {
        // getLicenseStatus creates a placeholder when nothing is cached, so this returns
        // "--------" rather than failing.
        return LicenseCache.getInstance().getLicenseStatus().getId();
    }

    /**
     * Return the validity range of the stored license
     * 
     * @return the validity range of the stored license
     */
    public static TimestampRange getValidityRange() {
        // Null for the placeholder status created when nothing is cached.
        return LicenseCache.getInstance().getLicenseStatus().getValidity();
    }

    /**
     * Return the public key instance
     * 
     * @return the public key instance or null
     */
    static RSAPublicKey getPublicKey() {
        return LicenseManager.publicKey;
    }

    /**
     * Blocked when licensing is disabled or the SIP account is not configured; every request
     * method checks this first.
     */
    public static boolean isLicenseBlocked() {
        if (licenseDisabled || !AppPreferences.getInstance().getSettingsManager().getConfig().getSipAccount().isConfigured()) {
            return true;
        }
        return false;
    }

    /**
     * Reset a new instance
     */
    public final void resetInstance() {
        // The new instance reads the disabled preference and loads the key again. Static listeners
        // and publicKey are shared, so existing registrations stay in effect.
        LicenseManager.instance = new LicenseManager();
    }

    /**
     * Lets callers tell a signature failure (-3) apart from other activation or authorization
     * errors.
     */
    public final boolean isSignatureInvalid() {
        return this.signatureInvalid;
    }
}
