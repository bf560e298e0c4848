package app.crash;

import java.security.SecureRandom;

import org.apache.commons.ssl.util.Hex;

import address.NameAddress;
import address.SipURL;
import app.context.AppPreferences;
import message.SipMessage;
import provider.SipProvider;

/**
 * The application settings group ("ApplicationSettings.*" keys of AppPreferences).
 */
public final class SipSettingsHelper {

    private static final SipSettingsHelper instance = new SipSettingsHelper();

    private SipSettingsHelper() {
    }

    public static SipSettingsHelper getInstance() {
        return instance;
    }

    private static AppPreferences prefs() {
        return AppPreferences.getInstance();
    }

    /** True for null, empty or whitespace-only text. */
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** Thread.sleep without the InterruptedException. */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Fills the %1$s, %2$s ... placeholders of a text. */
    public static String formatPlaceholders(String text, String[] values) {
        return String.format(text, (Object[]) values);
    }

    public static boolean isRemoteAddressBook() {
        return prefs().getBoolean("ApplicationSettings.remoteAddressBook", false);
    }

    public static boolean isContactsSyncDisabled() {
        return prefs().getBoolean("ApplicationSettings.contactsSyncDisabled", false);
    }

    public static boolean isContactNameVisibleInNotif() {
        return prefs().getBoolean("ApplicationSettings.contactNameVisibleInNotif", true);
    }

    public static boolean isMessagingEnabled() {
        return prefs().getBoolean("ApplicationSettings.messagingEnabled", true);
    }

    public static boolean isMultilevelSecuritySupported() {
        return prefs().getBoolean("ApplicationSettings.isMultilevelSecuritySupported", false);
    }

    public static boolean isPushNotificationEnabled() {
        return prefs().getBoolean("ApplicationSettings.pushNotificationEnabled", false);
    }

    /** Seconds to wait for the callee woken by a push. */
    public static int getPushTimeout() {
        return (int) prefs().getFloat(3f, "ApplicationSettings.pushTimeout");
    }

    public static boolean isSslPinningEnabled() {
        return prefs().getBoolean("ApplicationSettings.sslPinningEnabled", false);
    }

    public static boolean isMutualAuthenticationEnabled() {
        return prefs().getBoolean("ApplicationSettings.mutualAuthenticationEnabled", false);
    }

    public static boolean isAttachmentEnabled() {
        return prefs().getBoolean("ApplicationSettings.isAttachmentEnabled", false);
    }

    public static boolean isAttachmentsSupported() {
        return prefs().getBoolean("ApplicationSettings.isAttachmentSupported", false);
    }

    public static int getAttachmentExpirationHours() {
        return prefs().getInt(24, "ApplicationSettings.attachmentExpirationHours");
    }

    /** Number of kept history entries, -1 = unlimited, 0 = no history. */
    public static int getCallLogSize() {
        return prefs().getInt(-1, "ApplicationSettings.callLogSize");
    }

    public static void setCallLogSize(int size) {
        prefs().put(size, "ApplicationSettings.callLogSize");
    }

    public static boolean isHistoryLogEnabled() {
        return getCallLogSize() != 0;
    }

    public static String getCustomerServiceEmail() {
        return prefs().getString("ApplicationSettings.customerServiceEmail", "");
    }

    public static String getProvisioningUrl() {
        return prefs().getString("ApplicationSettings.provisioningUrl", "");
    }

    public static int getChosenTheme() {
        return prefs().getInt(0, "ApplicationSettings.chosenTheme");
    }

    /** Time of the last in-app review request, -1 = never. */
    public static long getLastInAppReviewDate() {
        return prefs().getLong(-1L, "ApplicationSettings.lastInAppReviewDate");
    }

    public static boolean isMandatoryPinProtection() {
        return prefs().getBoolean("ApplicationSettings.mandatoryPinProtection", false);
    }

    /** Digits of the stored PIN: PINs set before 6-digit PINs have 4. */
    public static int getPinLength() {
        return prefs().getInt(4, "ApplicationSettings.PinLength");
    }

    /** Seconds the app stays locked after too many wrong PINs. */
    public static int getPinLockTime() {
        return prefs().getInt(300, "ApplicationSettings.pinLockTime");
    }

    /** Seconds left of the current lock, -1 = not locked. */
    public static int getPinLockWaitSeconds() {
        return (int) prefs().getLong(-1L, "ApplicationSettings.pinLockWaitSeconds");
    }

    public static int getWrongPinRetries() {
        return prefs().getInt(0, "ApplicationSettings.wrongPinRetries");
    }

    public static void setWrongPinRetries(int retries) {
        prefs().put(retries, "ApplicationSettings.wrongPinRetries");
    }

    /** Hex of the salted PIN hash, "" = no PIN. */
    public static String getPinKey() {
        return prefs().getString("ApplicationSettings.pinKey", "");
    }

    /** Hex of the database secret encrypted with the PIN key, "" = no PIN. */
    public static String getParam4() {
        return prefs().getString("ApplicationSettings.param4", "");
    }

    public static void setParam4(String value) {
        prefs().put(value, "ApplicationSettings.param4");
    }

    /** Hex of the database secret used while no PIN is set; made on first use. */
    public static String getOrCreateParam5() {
        String secret = prefs().getString("ApplicationSettings.param5", "");
        if (isBlank(secret)) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            secret = Hex.encode(bytes);
            prefs().put(secret, "ApplicationSettings.param5");
        }
        return secret;
    }

    public static boolean showNewFeatureBiometric() {
        return prefs().getBoolean("ApplicationSettings.showNewFeatureBiometric", true);
    }

    public static void setShowNewFeatureBiometric(boolean show) {
        prefs().put(show, "ApplicationSettings.showNewFeatureBiometric");
    }

    public static boolean showEnablePinSuggestion() {
        return prefs().getBoolean("ApplicationSettings.showEnablePinSuggestion", true);
    }

    public static void setShowEnablePinSuggestion(boolean show) {
        prefs().put(show, "ApplicationSettings.showEnablePinSuggestion");
    }

    public static void setPermissionsWizardNeeded(boolean needed) {
        prefs().put(needed, "ApplicationSettings.permissionsWizardNeeded");
    }

    public static boolean hasUserStoppedConnection() {
        return prefs().getBoolean("ApplicationSettings.userHasStopConnection", false);
    }

    public static void setUserHasStopConnection(boolean stopped) {
        prefs().put(stopped, "ApplicationSettings.userHasStopConnection");
    }

    public static void setUpdateNotificationPending(boolean pending) {
        prefs().put(pending, "ApplicationSettings.alreadyNotifiedUpdateAvailable");
    }

    public static void setMutualAuthErrorPending(boolean pending) {
        prefs().put(pending, "ApplicationSettings.mutualAuthErrorPending");
    }

    public static void setSipServiceStopped(boolean stopped) {
        prefs().put(stopped, "ApplicationSettings.sipServiceStopped");
    }

    public static void setConnectionUnsafeOnBackground(boolean unsafe) {
        prefs().put(unsafe, "ApplicationSettings.connectionUnsafeOnBackground");
    }

    public static void setAppOnForeground(boolean foreground) {
        prefs().put(foreground, "ApplicationSettings.isAppOnForeground");
    }

    /** A REGISTER binding contact to the address of record to, sent as from (RFC 3261 10.2). */
    public static SipMessage createRegisterRequest(SipProvider provider, NameAddress from, NameAddress to,
                                                   NameAddress contact) {
        SipURL registrar = to.getAddress();
        SipMessage request = new SipMessage("REGISTER " + (registrar.isSecure() ? "sips:" : "sip:") + registrar.getHost()
                + (registrar.getPort() > 0 ? ":" + registrar.getPort() : "") + " SIP/2.0\r\n\r\n");
        request.setHeader("To", to.toString());
        request.setHeader("From", from + ";tag=" + SipProvider.newTag());
        request.setHeader("Call-ID", provider.newCallId());
        request.setHeader("CSeq", "1 REGISTER");
        request.setHeader("Contact", contact.toString());
        return request;
    }

    /** The answer to a request, with a Contact when one is given. */
    public static SipMessage createResponse(SipMessage request, int code, String reason, NameAddress contact) {
        SipMessage response = request.createResponse(code, reason, null);
        if (contact != null) {
            response.setHeader("Contact", contact.toString());
        }
        return response;
    }
}
