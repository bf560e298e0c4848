package app.config;

import java.util.Date;

import app.context.AppPreferences;

/**
 * The licence settings kept between runs: activation code and id, expiry date and the grace period end.
 */
public final class DateStore {

    /** The grace date when no grace period runs. */
    public static final Date NOT_SET = new Date(0L);

    private static AppPreferences prefs() {
        return AppPreferences.getInstance();
    }

    public static String getActivationCode() {
        return prefs().getString("LicenseSettings.initialActivationLicenseCode", "");
    }

    public final Date getGraceDate() {
        return prefs().getDate("LicenseSettings.graceDate", NOT_SET);
    }

    public final void setGraceDate(Date date) {
        prefs().put(date.getTime(), "LicenseSettings.graceDate");
    }

    public final void setActivationId(String id) {
        prefs().put(id, "LicenseSettings.activationId");
    }

    public final String getLicenseExpiryDate() {
        return prefs().getString("LicenseSettings.licenseExpiryDate", "");
    }

    public final void setLicenseExpiryDate(String date) {
        prefs().put(date, "LicenseSettings.licenseExpiryDate");
    }

    public final void setLicenseValid(boolean valid) {
        ServerUrls.setLicenseStatus(valid ? 1 : 0);
    }
}
