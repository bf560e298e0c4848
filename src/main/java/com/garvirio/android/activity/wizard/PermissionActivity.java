/*
 * Wizard step that makes sure the mandatory permissions from getRequiredPermissions are granted.
 * If they already are when the screen is created, the wizard completes at once. Completing clears
 * the permissions-wizard flag and opens SplashScreenActivity through permissionLauncher.
 * continueOrRequest either completes or requests all permissions. Request codes 100 and 120 return
 * through onRequestPermissionsResult, which either sends the user to settings, asks again for the
 * denied mandatory permissions, or completes.
 */
package com.garvirio.android.activity.wizard;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;

import app.call2.CallUtils;
import app.context.AppPreferences;
import app.listeners.NavigationClickListener;
import app.log.Log2;
import app.results.ActivityResultDispatcher;
import com.garvirio.android.activity.BaseFragmentActivity;
import com.garvirio.android.activity.SplashScreenActivity;
import com.garvirio.beta.R;

import java.util.ArrayList;
import java.util.logging.Level;

public class PermissionActivity extends BaseFragmentActivity {

    ActivityResultLauncher<Intent> permissionLauncher;

    public PermissionActivity() {
        // Registered in the constructor, which is before the lifecycle reaches STARTED, as
        // registerForActivityResult requires.
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultDispatcher(this, 2));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission);
        setHeaderTitle(R.string.DROID_PERMISSION_HEADER);

        TextView contactListHyperlink = (TextView) findViewById(R.id.permission_contact_list_hyperlink);
        // LinkMovementMethod makes the links in this text clickable.
        contactListHyperlink.setMovementMethod(LinkMovementMethod.getInstance());

        Button continueButton =  (Button) findViewById(R.id.permission_continue_button);
        // The continue click goes to NavigationClickListener with code 4.
        continueButton.setOnClickListener(new NavigationClickListener(this, 4));

        String[] requiredPermissions = getRequiredPermissions();

        // The permissions are checked once at creation, so a user who has already granted
        // everything skips this step.
        if (BaseFragmentActivity.hasPermissions(this, requiredPermissions)) {
            Log2.logAt(Log2.infoLevel, "Mandatory permissions are OK - skip wizard");
            completeWizard();
        }
    }

    @Override
    public boolean shouldResetIdleTimer() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // finishAffinity closes this activity and those below it in the task, so back leaves the
        // app instead of returning to an earlier screen.
        finishAffinity();
    }

    public static void continueOrRequest(PermissionActivity permissionActivity) {

        if (hasPermissions(permissionActivity, getRequiredPermissions())) {
            permissionActivity.completeWizard();
        } else {
            requestAllPermissions(permissionActivity);
        }
	}

    private void completeWizard() {

        // The flag is cleared before the splash screen launches, so the wizard is not marked as
        // needed again.
        AppPreferences.getInstance().getSettingsManager().getSipSettings().setPermissionsWizardNeeded(false);
        Intent intent = createIntent(this, SplashScreenActivity.class);
        permissionLauncher.launch(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(-1, permissions, grantResults);
        Log2.logAt(Log2.infoLevel, "Handling initial user permissions");
        // Other request codes are ignored, and so are empty results, such as when the request was
        // interrupted.
        if ((requestCode == 100 || requestCode == 120) && grantResults.length > 0) {
            ArrayList<String> notGrantedMandatoryPermissions = new ArrayList<String>();
            for (int iter = 0; iter < permissions.length; iter++) {
                // grantResults is indexed in step with permissions, so the two arrays must be
                // parallel.
                if (grantResults[iter] == PackageManager.PERMISSION_DENIED) {
                    boolean isMandatory = false;
                    // The mandatory check is case-insensitive. Denied permissions that are not in
                    // the required list are ignored.
                    for (String permissionFromList : getRequiredPermissions()) {
                        if (permissionFromList.equalsIgnoreCase(permissions[iter])) {
                            isMandatory = true;
                            break;
                        }
                    }
                    if (isMandatory) {
                        // After a denial, a false rationale answer means the system will not
                        // prompt again, so only the settings dialog can help. The method returns
                        // at the first such permission without completing or re-requesting.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(PermissionActivity.this, permissions[iter])) {
                            showSettingsDialog(PermissionActivity.this, R.string.PERMISSIONS_MISSING_WIZARD_CANNOT_BE_COMPLETED);
                            CallUtils.appendAndLog(new StringBuilder("user clicked don't ask again"), permissions[iter], Level.INFO);
                            return;
                        } else {
                            CallUtils.appendAndLog(new StringBuilder("user clicked deny"), permissions[iter], Level.INFO);
                            notGrantedMandatoryPermissions.add(permissions[iter]);
                        }
                    }
                }
            }

            // For example, two mandatory permissions denied without "don't ask again" are both
            // passed on with code 120, whose result comes back here. With none denied, the wizard
            // completes.
            if (notGrantedMandatoryPermissions.size() > 0) {
                showMandatoryPermissionsDialog(PermissionActivity.this, notGrantedMandatoryPermissions.toArray(new String[notGrantedMandatoryPermissions.size()]), 120);
            } else {
                completeWizard();
            }
        }
    }
}
