package app.config;

import app.context.AppPreferences;

/**
 * The call state handling settings group: how long each call state may last, in seconds.
 */
public final class ConfigSection {

    public final int getDialingTimeout() {
        return AppPreferences.getInstance().getInt(120, "CallStateHandlingSettings.mDialingTimeout");
    }

    public final int getRingingTimeout() {
        return AppPreferences.getInstance().getInt(120, "CallStateHandlingSettings.mRingingTimeout");
    }

    public final int getConnectingTimeout() {
        return AppPreferences.getInstance().getInt(30, "CallStateHandlingSettings.mConnectingTimeout");
    }

    public final int getSecuringTimeout() {
        return AppPreferences.getInstance().getInt(90, "CallStateHandlingSettings.mSecuringTimeout");
    }

    public final int getDisconnectingTimeout() {
        return AppPreferences.getInstance().getInt(10, "CallStateHandlingSettings.mDisconnectingTimeout");
    }
}
