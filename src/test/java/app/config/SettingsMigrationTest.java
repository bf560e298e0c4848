package app.config;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.context.AppPreferences;

/** The settings migration the Application runs at each start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsMigrationTest {

    @Test
    public void anOldInstallsClearPasswordMovesToTheEncryptedStoreAndLaterStartsKeepProvisionedValues() throws Exception {
        AppPreferences settings = AppPreferences.getInstance();
        assertEquals(1899, settings.getInt(-1, "Settings.revisionVersion"));
        assertEquals(540, settings.getInt(0, "ConnectionSettings.mRegTimeout"));

        // an install from before the versions were saved kept the SIP password in clear
        for (String key : new String[] {"Settings.majorVersion", "Settings.minorVersion", "Settings.revisionVersion"}) {
            settings.put(-1, key);
        }
        SharedPreferences clear = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        clear.edit().putString("SipAccountSettings.mPassword", "old-secret").commit();
        restart();
        assertEquals("", clear.getString("SipAccountSettings.mPassword", ""));
        assertEquals("old-secret", new SipAccountSettings().getPassword());

        settings.put(300, "ConnectionSettings.mRegTimeout");
        restart();
        assertEquals(300, settings.getInt(0, "ConnectionSettings.mRegTimeout"));
    }

    /** The next start of the app migrates as PrivateDroidApplication.onCreate does. */
    private static void restart() throws Exception {
        Field instance = SettingsMigration.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        SettingsMigration.getInstance().migrate();
    }
}
