package com.garvirio.android.activity.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.garvirio.android.activity.SplashScreenActivity;
import com.garvirio.beta.R;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.context.AppPreferences;
import testing.AppStatics;
import testing.Screens;

/** The permissions step: Continue asks for them; refused for good it points to the settings, granted it goes on. */
@RunWith(RobolectricTestRunner.class)
public class PermissionWizardTest {

    @After
    public void forgetTheApp() throws Exception {
        AppStatics.reset();
    }

    @Test
    public void refusedPermissionsLeadToTheSettingsAndGrantedOnesEndTheStep() {
        AppPreferences.getInstance().put(true, "ApplicationSettings.permissionsWizardNeeded");
        PermissionActivity screen = Screens.open(PermissionActivity.class, new Intent());
        Screens.click(screen, R.id.permission_continue_button);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(100, asked.requestCode);
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));

        screen.onRequestPermissionsResult(100, asked.requestedPermissions, answers(asked, PackageManager.PERMISSION_DENIED));
        assertEquals(screen.getString(R.string.PERMISSIONS_MISSING_WIZARD_CANNOT_BE_COMPLETED), Screens.dialogText(R.id.alert_text));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.alert_confirm_btn).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        assertTrue(AppPreferences.getInstance().getBoolean("ApplicationSettings.permissionsWizardNeeded", false));

        shadowOf(screen.getApplication()).grantPermissions(asked.requestedPermissions);
        screen.onRequestPermissionsResult(100, asked.requestedPermissions, answers(asked, PackageManager.PERMISSION_GRANTED));
        Screens.started(screen, SplashScreenActivity.class);
        assertFalse(AppPreferences.getInstance().getBoolean("ApplicationSettings.permissionsWizardNeeded", true));
    }

    @Test
    public void aMandatoryPermissionDeniedOnceIsExplainedAndAskedForAgain() {
        PermissionActivity screen = Screens.open(PermissionActivity.class, new Intent());
        Screens.click(screen, R.id.permission_continue_button);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        for (String permission : asked.requestedPermissions) {
            shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        screen.onRequestPermissionsResult(100, asked.requestedPermissions, answers(asked, PackageManager.PERMISSION_DENIED));
        assertTrue(Screens.dialogText(R.id.alert_text).contains("RECORD AUDIO"));
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_confirm_btn).performClick();
        ShadowActivity.PermissionsRequest again = shadowOf(screen).getLastRequestedPermission();
        assertEquals(120, again.requestCode);
        assertTrue(Arrays.asList(again.requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));
    }

    private static int[] answers(ShadowActivity.PermissionsRequest asked, int answer) {
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, answer);
        return results;
    }
}
