/*
 * Applies one-time preference upgrades when the app runs a newer version than the one last
 * recorded. A lazily created singleton parses the current version from a fixed string and reads
 * the saved major, minor and revision numbers from preferences into static fields. Then migrate
 * runs each legacy step and each Migration subclass whose revision threshold is above the saved
 * revision, and finally stores the current version so that those steps are skipped later. When no
 * version was ever saved, every step runs.
 */
package app.config;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.call.audio.AppSecurityController;
import app.context.AppPreferences;
import app.log.Log2;

import com.garvirio.android.PrivateDroidApplication;

import java.util.Arrays;

public final class SettingsMigration {
    /**
     * Saved version from preferences; -1 in all three parts means no version was ever stored,
     * which is what isUnknownSavedVersion checks.
     */
    private static int     savedMajorVersion    =  -1;
    private static int     savedMinorVersion    =  -1;
    private static int     savedRevisionVersion =  -1;
    /**
     * Current version parsed in the constructor; -1 marks a part that is missing or not numeric.
     */
    private static int     currentMajorVersion    =  -1;
    private static int     currentMinorVersion    =  -1;
    private static int     currentRevisionVersion =  -1;


    private static SettingsMigration instance = null;

    /**
     * Applied in this array order after the fixed steps in migrate; each one runs only when the
     * saved revision is below its trigger.
     */
    private Migration[] migrations = {
            new JitterBufferMigration(),
            new RtpTimeoutMigration(),
            new RegTimeoutMigration()
    };

    private ServerUrls settings;

    private SettingsMigration() {
        settings = AppPreferences.getInstance().getSettingsManager();

        // For example "22.1.1899" splits into 22, 1 and 1899; the length checks leave -1 for any
        // part the string lacks.
        String[] current = "22.1.1899".split("\\.");

        if (current.length > 0) {
            currentMajorVersion = convertFromStringToInt(current[0]);
        }
        if (current.length > 1) {
            currentMinorVersion = convertFromStringToInt(current[1]);
        }
        if (current.length > 2) {
            currentRevisionVersion = convertFromStringToInt(current[2]);
        }

        Log2.logAt(Log2.infoLevel, "Init SettingsMigration - MajV " + currentMajorVersion + " MinV " + currentMinorVersion + " RevV " + currentRevisionVersion);

        // The -1 passed with each key matches the marker that isUnknownSavedVersion tests for.
        int[] savedVersion = {
                AppPreferences.getInstance().getInt(-1, "Settings.majorVersion"),
                AppPreferences.getInstance().getInt(-1, "Settings.minorVersion"),
                AppPreferences.getInstance().getInt(-1, "Settings.revisionVersion")
        };

        Log2.logAt(Log2.infoLevel, "getSettingsVersion " + Arrays.toString(savedVersion));
        savedMajorVersion = savedVersion[0];
        savedMinorVersion = savedVersion[1];
        savedRevisionVersion = savedVersion[2];

        Log2.logAt(Log2.infoLevel, "SettingsMigration end, savedVersion " + Arrays.toString(savedVersion));
    }

    /**
     * Returns -1 on a parse failure, so a bad part looks the same as an absent one.
     */
    private static int convertFromStringToInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            Log2.logError("Error in convertFromStringToInt", e);
            return -1;
        }
    }

    /**
     * Builds the instance on the first call, so the constructor reads both versions once and
     * migrate reuses them.
     */
    public static SettingsMigration getInstance() {
        if (instance == null) {
            instance = new SettingsMigration();
        }
        return instance;
    }

    public final void migrate() {

        Log2.logAt(Log2.infoLevel, "[SMM] - Start migration - current [" + currentMajorVersion + "." + currentMinorVersion + "." + currentRevisionVersion + "] - saved - [" + savedMajorVersion + "." + savedMinorVersion + "." + savedRevisionVersion + "]");

        if (isUnknownSavedVersion() && currentMajorVersion >= 16) { // no saved version and v16 or later: enable useIdv3
            settings.getDateStore();

            AppPreferences.getInstance().put(Boolean.TRUE, "LicenseSettings.useIdv3");

        }

        // An exception from any step skips all later steps and also the version save below, so
        // those steps are tried again on the next run.
        try {

            if (isUnknownSavedVersion() || isSavedVersionBefore(3250)) {
                fixServicesUrlUnused();
            }

            if (isUnknownSavedVersion() || isSavedVersionBefore(3267)) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PrivateDroidApplication.getContext());   //SipAccountSettings.mPassword
                // Moves a password kept under the old plain preference key into the SIP account
                // settings and then deletes the old key; an empty string means there is nothing to
                // move.
                String userPassword = pref.getString("SipAccountSettings.mPassword", "");
                if (!"".equals(userPassword)) {
                    Log2.logAt(Log2.infoLevel, "[SMM] - BBB_migrateUserPassword");
                    try {
                        settings.getConfig().getSipAccount().setPassword(userPassword);

                        SharedPreferences.Editor editor = pref.edit();
                        editor.remove("SipAccountSettings.mPassword");
                        editor.apply();
                    } catch (Exception e) {
                        // If storing the password fails, the old key stays and the popup reports
                        // the error, while the rest of the migration continues.
                        AppSecurityController.getInstance().showCryptoErrorPopup(e);
                    }
                }
            }
            if (isUnknownSavedVersion() || isSavedVersionBefore(3268)) {
                Log2.logAt(Log2.infoLevel, "[SMM] - CCC_fixRtpTimeout");
                settings.getConfig().getConnectionSettings();
                // A saved revision below 3268 is also below the RtpTimeoutMigration trigger of
                // 3835, so this 10 is later overwritten with 17.
                ConnectionSettings.setRtpTrafficTimeout(10);
            }

            if (isUnknownSavedVersion() || isSavedVersionBefore(3326)) {
                fixProvisionedPresenceUrl();
            }

            if (isUnknownSavedVersion() || isSavedVersionBefore(3374)) {
                Log2.logAt(Log2.infoLevel, "[SMM] - EEE_fixTDTimeout");
                settings.getConfig().getAdvancedSip();
                AppPreferences.getInstance().put(Integer.valueOf(12800), "AdvancedSipSettings.TD");
            }

            if (isUnknownSavedVersion() || isSavedVersionBefore(3555)) {
                fixServicesUrl();
            }


            for (Migration newMigration : migrations) {

                // Null array entries are skipped.
                if (newMigration != null) {

                    // With a saved version of 21.9.3800, the revision is below 3835 and 4307 but
                    // not below 3756, so only RtpTimeoutMigration and RegTimeoutMigration run.
                    if (isUnknownSavedVersion() || isSavedVersionBefore(newMigration.getTrigger())) {
                        Log2.logAt(Log2.infoLevel, "[SMM] - " + newMigration.getClass().getSimpleName());
                        newMigration.apply();
                    }
                }
            }

            Log2.logAt(Log2.infoLevel, "[SMM] upgrade finished - saving new settings and current version");
            // This is reached only after every step returned normally, so a version is never saved
            // for a migration that did not complete.
            AppPreferences.getInstance().getSettingsManager().saveVersions(new int[] { currentMajorVersion, currentMinorVersion, currentRevisionVersion });
        } catch (Exception e) {
            Log2.logError("Error during setting migration", e);
        }
    }

    /**
     * Clears two stored URL keys and, if no services URL is saved, builds one from the SIP server
     * address.
     */
    private static void fixServicesUrl() {
        Log2.logAt(Log2.infoLevel, "[SMM] - FFF_fixServicesUrl");
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PrivateDroidApplication.getContext());

        SharedPreferences.Editor editor = pref.edit();
        editor.remove("LicenseSettings.mServerUrl");
        editor.remove("Settings.presenceBaseUrl");
        editor.apply();

        if (!AppPreferences.getInstance().getSettingsManager().isServicesUrlSaved()) {
            String sipServerIp = AppPreferences.getInstance().getSettingsManager().getConfig().getSipAccount().getSipServerIp();

            StringBuilder baseUrl = new StringBuilder();
            baseUrl.append("https://");
            baseUrl.append(sipServerIp);
            baseUrl.append("/services/");


            Log2.logAt(Log2.infoLevel, "[SMM] - FFF_fixServicesUrl <P> saving " + baseUrl.toString());
            AppPreferences.getInstance().getSettingsManager().setWebServiceUri(baseUrl.toString());
        }
    }

    // does nothing besides logging
    private void fixProvisionedPresenceUrl() {
        Log2.logAt(Log2.infoLevel, "[SMM] - DDD_fixProvisionedPresenceUrl - UNUSUED - do nothing");
    }


    // does nothing besides logging
    private void fixServicesUrlUnused() {
        Log2.logAt(Log2.infoLevel, "[SMM] - AAA_fixServicesUrl - UNUSUED - do nothing");
      }


    /**
     * Only the revision is compared with the threshold, while major and minor are only tested for
     * equality with the current version. A saved 22.1.1899 returns false for every threshold, and
     * a saved 22.0.1899 returns true for 3250 because 1899 < 3250 and the minor part differs.
     */
    private static boolean isSavedVersionBefore(int version) {
        return savedRevisionVersion < version && (savedMajorVersion != currentMajorVersion || savedMinorVersion != currentMinorVersion || savedRevisionVersion != currentRevisionVersion);
    }

    private static boolean isUnknownSavedVersion() {
        return savedMajorVersion == -1
                && savedMinorVersion == -1
                && savedRevisionVersion == -1;
    }

    /**
     * An inner class rather than a static one, so apply can use the settings field of the
     * enclosing instance.
     */
    final class RtpTimeoutMigration extends Migration {

        @Override
        public final int getTrigger() {
            return 3835;
        }

        @Override
        public final void apply() {
            settings.getConfig().getConnectionSettings();
            ConnectionSettings.setRtpTrafficTimeout(17);
        }
    }

    final class RegTimeoutMigration extends Migration {

        @Override
        public final int getTrigger() {
            return 4307;
        }

        @Override
        public final void apply() {
            settings.getConfig().getConnectionSettings();
            // Stores 540 as the registration timeout under the ConnectionSettings key.
            AppPreferences.getInstance().put(540, "ConnectionSettings.mRegTimeout");
        }
    }

    final class JitterBufferMigration extends Migration {

        @Override
        public final int getTrigger() {
            return 3756;
        }

        @Override
        public final void apply() {
            settings.getConfig().getAudio();
            // Sets the jitter buffer initial and minimum prefetch delays to 0 and the maximum to
            // 200.
            AppPreferences.getInstance().put(0, "AudioSettings.mJBInitialPrefetchDelay");
            AppPreferences.getInstance().put(0, "AudioSettings.mJBMinPrefetchDelay");
            AppPreferences.getInstance().put(200, "AudioSettings.mJBMaxPrefetchDelay");
        }
    }

    /**
     * getTrigger gives the revision threshold: apply runs while the saved revision is below it, or
     * when no version was saved.
     */
    abstract static class Migration {

        public abstract int getTrigger();
        public abstract void apply();
    }
}
