package com.garvirio.android.activity.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.garvirio.beta.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.context.AppPreferences;
import testing.AppStatics;
import testing.Screens;

/** The settings screens: each one opens from the settings home in its host, and its switches write their setting. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    @After
    public void forgetTheApp() throws Exception {
        AppStatics.reset();
    }

    @Test
    public void eachScreenOpensFromTheSettingsHome() {
        ReadOnlyPreferencesActivity host = Screens.open(ReadOnlyPreferencesActivity.class, new Intent());
        assertTrue(shown(host) instanceof MainPreferencesFragment);
        assertEquals(host.getString(R.string.QTN_SETTINGS_DIALOG_TITLE), header(host));

        Object[][] rows = {
                {R.id.security_preferences, SecurityPreferencesFragment.class, R.string.SETTINGS_SECURITY},
                {R.id.call_preferences, CallPreferencesFragment.class, R.string.SETTINGS_CALLS},
                {R.id.message_preferences, MessagePreferencesFragment.class, R.string.SETTINGS_MESSAGES},
                {R.id.generic_preferences, GenericPreferencesFragment.class, R.string.SETTINGS_GENERIC},
                {R.id.access_preferences, AccessPreferencesFragment.class, R.string.SETTINGS_ACCESS}};
        for (Object[] row : rows) {
            shown(host).requireView().findViewById((Integer) row[0]).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(row[1], shown(host).getClass());
            assertEquals(host.getString((Integer) row[2]), header(host));
            host.onBackPressed();
            ShadowLooper.idleMainLooper();
            assertTrue(shown(host) instanceof MainPreferencesFragment);
        }
    }

    @Test
    public void switchesWriteTheirSettings() {
        ReadOnlyPreferencesActivity host = Screens.open(ReadOnlyPreferencesActivity.class, new Intent());
        assertToggles(host, R.id.security_preferences, R.id.root_alert_switch, "ApplicationSettings.RootAlert");
        assertToggles(host, R.id.security_preferences, R.id.virtual_keyboard_switch, "ApplicationSettings.virtualKeyboardEnabled");
        assertToggles(host, R.id.security_preferences, R.id.show_contact_in_notifications_switch, "ApplicationSettings.contactNameVisibleInNotif");
        assertToggles(host, R.id.call_preferences, R.id.answer_calls_with_pin_switch, "ApplicationSettings.answerCallsWithPin");
        assertToggles(host, R.id.call_preferences, R.id.no_bluetooth_calls_switch, "ApplicationSettings.NoBluetoothCalls");
        assertToggles(host, R.id.call_preferences, R.id.voip_improvement_switch, "ApplicationSettings.useVoipImprovement");
        assertToggles(host, R.id.message_preferences, R.id.thumb_on_history_switch, "ApplicationSettings.ThumbOnHistory");
        assertToggles(host, R.id.message_preferences, R.id.duplicate_contacts_switch, "ApplicationSettings.DuplicateContacts");
        assertToggles(host, R.id.message_preferences, R.id.read_notification_switch, "ApplicationSettings.messagingReadNotificationEnabled");
    }

    @Test
    public void hyperlinksCanBeSwitchedOnlyWhereTheServerAllowsThem() {
        ReadOnlyPreferencesActivity host = Screens.open(ReadOnlyPreferencesActivity.class, new Intent());
        Screens.click(host, R.id.security_preferences);
        assertFalse(shown(host).requireView().findViewById(R.id.enable_hyperlink_switch).isEnabled());
        host.onBackPressed();
        ShadowLooper.idleMainLooper();

        AppPreferences.getInstance().put(true, "ApplicationSettings.remoteHyperlinkEnabled");
        assertToggles(host, R.id.security_preferences, R.id.enable_hyperlink_switch, "ApplicationSettings.hyperlinkEnabled");
    }

    @Test
    public void theSipAccountScreenShowsTheAccount() {
        AppPreferences.getInstance().put("sip.test.example", "SipAccountSettings.mSipServerIp");
        AppPreferences.getInstance().put("4711", "SipAccountSettings.mUserName");
        ReadWritePreferencesActivity host = Screens.open(ReadWritePreferencesActivity.class, new Intent());
        assertEquals("sip.test.example", ((TextView) host.findViewById(R.id.sip_server)).getText().toString());
        assertEquals("4711", ((TextView) host.findViewById(R.id.username)).getText().toString());
        Screens.click(host, R.id.settings_back);
        assertTrue(host.isFinishing());
    }

    @Test
    public void theGeneralScreenResetsTheSettingsAndRunsTheConnectionWizardAgain() throws Exception {
        AppPreferences.getInstance().put(300, "ConnectionSettings.mRegTimeout");
        java.io.File p12 = new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "alice.p12");
        assertTrue(p12.createNewFile());
        ReadOnlyPreferencesActivity host = Screens.open(ReadOnlyPreferencesActivity.class, new Intent());
        Screens.click(host, R.id.generic_preferences);
        Screens.click(host, R.id.reset_settings_tv);
        assertEquals(host.getString(R.string.BB_TEXT_SETTINGS_RESET_TO_DEFAULT), Screens.dialogText(0));
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(-1, AppPreferences.getInstance().getInt(-1, "ConnectionSettings.mRegTimeout"));
        assertFalse(p12.exists());

        Screens.click(host, R.id.connection_wizard_tv);
        Screens.started(host, com.garvirio.android.activity.wizard.ConnectionWizardTestStartActivity.class);
        assertTrue(host.isFinishing());
    }

    private static void assertToggles(ReadOnlyPreferencesActivity host, int row, int switchId, String key) {
        shown(host).requireView().findViewById(row).performClick();
        ShadowLooper.idleMainLooper();
        SwitchCompat toggle = shown(host).requireView().findViewById(switchId);
        boolean before = toggle.isChecked();
        toggle.performClick();
        assertEquals(key, !before, AppPreferences.getInstance().getBoolean(key, before));
        toggle.performClick();
        assertEquals(key, before, AppPreferences.getInstance().getBoolean(key, !before));
        host.onBackPressed();
        ShadowLooper.idleMainLooper();
    }

    private static Fragment shown(ReadOnlyPreferencesActivity host) {
        NavHostFragment nav = (NavHostFragment) host.getSupportFragmentManager().findFragmentById(R.id.settings_nav_host);
        return nav.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private static String header(ReadOnlyPreferencesActivity host) {
        return ((TextView) host.findViewById(R.id.settings_header)).getText().toString();
    }
}
