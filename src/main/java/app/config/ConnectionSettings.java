package app.config;

import app.context.AppPreferences;

/**
 * The connection settings group ("ConnectionSettings.*" keys), times in seconds.
 */
public final class ConnectionSettings {

    private static AppPreferences prefs() {
        return AppPreferences.getInstance();
    }

    /** Connect and read timeout of the HTTPS requests (the TLS timeout). */
    public static int getTimeoutSeconds() {
        return prefs().getInt(30, "ConnectionSettings.mTlsTimeout");
    }

    /** Delay between two registration attempts. */
    public static int getReRegFrequency() {
        return prefs().getInt(60, "ConnectionSettings.mReRegFrequency");
    }

    public static int getRtpTrafficTimeout() {
        return prefs().getInt(17, "ConnectionSettings.mRtpTrafficTimeout");
    }

    public static void setRtpTrafficTimeout(int seconds) {
        prefs().put(seconds, "ConnectionSettings.mRtpTrafficTimeout");
    }
}
