package app.config;

import app.context.AppPreferences;

/**
 * The logging settings group ("LoggingSettings.*" keys).
 */
public final class LoggingSettings {

    public static Boolean getDefaultLogging() {
        return AppPreferences.getInstance().getBoolean("LoggingSettings.mLogging", true);
    }

    public static int getDefaultLevel() {
        return AppPreferences.getInstance().getInt(0, "LoggingSettings.level");
    }
}
