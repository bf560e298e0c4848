package app.config;

import app.context.AppPreferences;

/**
 * The audio settings group ("AudioSettings.*" keys).
 */
public final class FrameUtil {

    /** Milliseconds of audio in one RTP packet (a multiple of the 20 ms frame). */
    public static int getPacketTime() {
        return AppPreferences.getInstance().getInt(20, "AudioSettings.mPTime");
    }

    public static int getDefaultCallQualityWindowSize() {
        return AppPreferences.getInstance().getInt(10, "AudioSettings.mCallQualityWindowSize");
    }
}
