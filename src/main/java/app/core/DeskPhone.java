package app.core;

import android.os.Build;

/**
 * Grandstream desk phones: the handset hook comes as the "com.base.module.phone.HOOKEVENT" broadcast
 * and the phone app is told to skip the hook with "com.base.module.phone.SKIPHOOK".
 */
public final class DeskPhone {

    private DeskPhone() {
    }

    public static boolean isGrandstream() {
        return "Grandstream".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
