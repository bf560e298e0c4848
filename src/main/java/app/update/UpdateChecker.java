package app.update;

import android.content.Context;

import com.garvirio.android.PrivateDroidApplication;

/** In-app updates come from Google Play: they are offered only when Play installed the app. */
public final class UpdateChecker {
    private UpdateChecker() {
    }

    public static boolean isUpdateSupported() {
        Context context = PrivateDroidApplication.getContext();
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return "com.android.vending".equals(installer);
    }
}
