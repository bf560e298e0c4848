package app.core;

import android.os.Build;

import java.io.File;

/** Tells whether the device looks rooted: "NOT_ROOTED", or what gave it away. */
public final class RootDetector {

    private static final String[] SU_PATHS = {
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su",
        "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su", "/su/bin/su"
    };

    public static String detect() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return "ROOTED_SU_BINARY";
            }
        }
        if (new File("/system/app/Superuser.apk").exists()) {
            return "ROOTED_SUPERUSER_APK";
        }
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return "ROOTED_TEST_KEYS";
        }
        return "NOT_ROOTED";
    }
}
