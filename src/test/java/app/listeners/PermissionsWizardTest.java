package app.listeners;

import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;

import com.garvirio.android.activity.wizard.PermissionActivity;
import com.garvirio.beta.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.context.AppPreferences;

/** The permissions wizard when the user refuses the microphone for good: the app closes and asks again next time. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsWizardTest {

    @Test
    public void refusingAMandatoryPermissionForGoodClosesTheAppAndKeepsTheWizardDue() {
        AppPreferences.getInstance().put(Boolean.FALSE, "ApplicationSettings.permissionsWizardNeeded");
        PermissionActivity wizard = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        wizard.onRequestPermissionsResult(100, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.findViewById(R.id.alert_abort_btn).performClick();
        assertTrue(AppPreferences.getInstance().getBoolean("ApplicationSettings.permissionsWizardNeeded", false));
        assertTrue(wizard.isFinishing());
    }
}
