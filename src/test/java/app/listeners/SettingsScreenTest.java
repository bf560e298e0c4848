package app.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testing.History.missCall;
import static testing.History.receiveMessage;

import android.app.AlertDialog;
import android.widget.TextView;

import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import app.contactpicker.HistoryKind;
import app.contacthistory.ui.HistoryCache;

import com.garvirio.android.activity.preference.ReadOnlyPreferencesActivity;
import com.garvirio.beta.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import testing.AppStatics;

/** Clearing all history from the security settings (the screens themselves: SettingsScreensTest). */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    private ActivityController<ReadOnlyPreferencesActivity> screen;

    @After
    public void close() throws Exception {
        screen.pause().stop().destroy();
        AppStatics.reset();
    }

    private NavController open() {
        screen = Robolectric.buildActivity(ReadOnlyPreferencesActivity.class).setup();
        NavHostFragment host = (NavHostFragment) screen.get().getSupportFragmentManager().findFragmentById(R.id.settings_nav_host);
        return host.getNavController();
    }

    private void click(int id) {
        screen.get().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void clearingAllHistoryAsksFirstThenEmptiesIt() {
        missCall("<sips:3338000001@example.org>");
        receiveMessage("3338000002", -1);
        NavController settings = open();
        settings.navigate(R.id.action_mainPreferencesFragment_to_securityPreferencesFragment);
        ShadowLooper.idleMainLooper();

        assertEquals(screen.get().getString(R.string.MENU_DELETE_HISTORY),
                ((TextView) screen.get().findViewById(R.id.clear_history_tv)).getText().toString());
        click(R.id.clear_history_tv);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertEquals(1, HistoryCache.getInstance().countEntries("3338000002", HistoryKind.MESSAGE_HISTORY));
        confirm.findViewById(R.id.alert_confirm_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, HistoryCache.getInstance().countEntries("3338000002", HistoryKind.MESSAGE_HISTORY));
        assertEquals(0, HistoryCache.getInstance().countEntries("3338000001", HistoryKind.CALL_HISTORY));
    }
}
