package app.config;

import app.context.AppPreferences;
import app.crash.SipSettingsHelper;

/**
 * The settings manager: server URLs, wizard/licence state and the settings groups.
 */
public final class ServerUrls {

    private AppConfig config;
    private ConfigStore configStore;
    private DateStore dateStore;

    private static AppPreferences prefs() {
        return AppPreferences.getInstance();
    }

    /** HTTPS base of the app's services ("https://host/services/"), "" when not configured. */
    public static String getBaseUrl() {
        return prefs().getString("LicenseSettings.mServerUrl", "");
    }

    public static void setWebServiceUri(String url) {
        prefs().put(url, "LicenseSettings.mServerUrl");
    }

    public static boolean isServicesUrlSaved() {
        return !getBaseUrl().isEmpty();
    }

    /** 1 = hardened mode: SSL pinning / mutual authentication must be done first. */
    public static int getMode() {
        return prefs().getInt(0, "Settings.mode");
    }

    /** Licence activation status, 0 = not activated. */
    public static int getLicenseStatus() {
        return prefs().getInt(0, "Settings.licenseActivationStatus");
    }

    public static void setLicenseStatus(int status) {
        prefs().put(status, "Settings.licenseActivationStatus");
    }

    /** True until the EULA has been accepted. */
    public static boolean isFirstLaunch() {
        return prefs().getBoolean("Settings.firstLaunch", true);
    }

    public static void setFirstLaunch(boolean firstLaunch) {
        prefs().put(firstLaunch, "Settings.firstLaunch");
    }

    /** Progress of the configuration wizard, 0 = the app still has to be configured. */
    public static void setWizardStep(int step) {
        prefs().put(step, "Settings.wizardStatus");
    }

    public static boolean isConfigurationRequired() {
        return prefs().getInt(0, "Settings.wizardStatus") == 0;
    }

    public static boolean isWizardCompleted() {
        return !isConfigurationRequired();
    }

    /** 0 = the connection wizard is still to be passed, 1 = passed. */
    public static int getRegistrationMode() {
        return prefs().getInt(0, "Settings.registrationMode");
    }

    public static void setWizardMode(int mode) {
        prefs().put(mode, "Settings.registrationMode");
    }

    /** True when the configuration runs through self registration (OTP checked). */
    public static boolean isConfigured() {
        return prefs().getInt(0, "Settings.checkOtpStatus") != 0;
    }

    public static boolean isStartupLockEnabled() {
        return prefs().getBoolean("Settings.startupLock", false);
    }

    public static boolean isEncryptionEnabled() {
        return prefs().getBoolean("Settings.encryptionEnabled", true);
    }

    public static boolean isUserConfirmationRequired() {
        return prefs().getBoolean("Settings.userConfirmationRequired", false);
    }

    public static boolean hasContactsAccess() {
        return prefs().getBoolean("Settings.contactsAccess", false);
    }

    public static boolean isAttachmentRestricted() {
        return prefs().getBoolean("Settings.attachmentRestricted", false);
    }

    public static boolean isLimitedMode() {
        return prefs().getBoolean("Settings.limitedMode", false);
    }

    /** Stores the settings version (major, minor, revision). */
    public static void saveVersions(int[] version) {
        prefs().put(version[0], "Settings.majorVersion");
        prefs().put(version[1], "Settings.minorVersion");
        prefs().put(version[2], "Settings.revisionVersion");
    }

    public final AppConfig getConfig() {
        if (config == null) {
            config = new AppConfig();
        }
        return config;
    }

    public final SipSettingsHelper getSipSettings() {
        return SipSettingsHelper.getInstance();
    }

    public final ConfigStore getConfigStore() {
        if (configStore == null) {
            configStore = new ConfigStore();
        }
        return configStore;
    }

    public final DateStore getDateStore() {
        if (dateStore == null) {
            dateStore = new DateStore();
        }
        return dateStore;
    }

    /** The self-registration settings ("RegistrationSettings.*" keys). */
    public final AppPreferences getRegistrationSettings() {
        return prefs();
    }
}
