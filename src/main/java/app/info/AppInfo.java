package app.info;

import android.content.Context;
import android.content.pm.PackageManager;

import com.garvirio.android.PrivateDroidApplication;

/**
 * What this build is: its edition ("Professional", "ProfessionalDemo" or "Enterprise")
 * and the defaults that go with it.
 */
public class AppInfo {

    private static AppInfo instance;

    private final String edition;

    protected AppInfo(String edition) {
        this.edition = edition;
    }

    public static synchronized AppInfo getInstance() {
        if (instance == null) {
            instance = new AppInfo("Professional");
        }
        return instance;
    }

    public final String getEdition() {
        return this.edition;
    }

    public final boolean isDemo() {
        return this.edition.endsWith("Demo");
    }

    /** Professional editions secure calls with ZRTP (3), Enterprise with SDES keys (2). */
    public final int getDefaultAudioFormat() {
        return "Enterprise".equals(this.edition) ? 2 : 3;
    }

    /** Professional editions register by phone number (OTP); Enterprise ones are provisioned. */
    public final boolean supportsSelfRegistration() {
        return this.edition.startsWith("Professional");
    }

    /** Professional editions come from the Play Store, which offers in-app review. */
    public final boolean isEnabled() {
        return this.edition.startsWith("Professional");
    }

    public final boolean isCrashReportingEnabled() {
        return true;
    }

    public final String getVersionName() {
        Context context = PrivateDroidApplication.getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
