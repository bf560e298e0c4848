package app.callback;

import app.context.AppPreferences;
import app.device.ImsiReader;

import java.security.GeneralSecurityException;

/**
 * The self-registration values ("RegistrationSettings.*" keys).
 * Status: 200 registered, 300 SIM change pending, 400 not registered.
 */
public final class RegistrationSettings {

    private RegistrationSettings() {
    }

    public static String getPassword() throws GeneralSecurityException {
        return AppPreferences.getInstance().getString("RegistrationSettings.mPassword", "");
    }

    public static int getStatus() {
        return AppPreferences.getInstance().getInt(400, "RegistrationSettings.mStatus");
    }

    public static String getUserName() {
        return AppPreferences.getInstance().getString("RegistrationSettings.mUserName", "");
    }

    /** Takes the SIM now in the phone as the registered one. */
    public static void saveRegisteredImsi() {
        AppPreferences.getInstance().put(ImsiReader.getImsi(), "RegistrationSettings.mRegisteredImsi");
    }
}
