package app.config;

import app.context.AppPreferences;

/**
 * The settings groups of the SIP account and of the connection, audio, call and logging settings.
 */
public final class AppConfig {

    private SipAccountSettings sipAccount;
    private final ConnectionSettings connectionSettings = new ConnectionSettings();
    private final FrameUtil audio = new FrameUtil();
    private final ConfigSection callStateHandlingSettings = new ConfigSection();
    private final LoggingSettings logging = new LoggingSettings();

    public final SipAccountSettings getSipAccount() {
        if (sipAccount == null) {
            sipAccount = new SipAccountSettings();
        }
        return sipAccount;
    }

    public final ConnectionSettings getConnectionSettings() {
        return connectionSettings;
    }

    public final FrameUtil getAudio() {
        return audio;
    }

    public final ConfigSection getCallStateHandlingSettings() {
        return callStateHandlingSettings;
    }

    public final LoggingSettings getLogging() {
        return logging;
    }

    /** The SIP timers ("AdvancedSipSettings.*" keys). */
    public final AppPreferences getAdvancedSip() {
        return AppPreferences.getInstance();
    }

    /** The DTMF sequences ("DTMFSettings.*" keys). */
    public final AppPreferences getDtmfSettings() {
        return AppPreferences.getInstance();
    }

    /** The automatic provisioning server ("ProvisioningSettings.*" keys). */
    public final AppPreferences getProvisioningSettings() {
        return AppPreferences.getInstance();
    }
}
