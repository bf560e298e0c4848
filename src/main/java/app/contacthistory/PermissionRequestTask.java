/*
 * Confirm callback that, once the user accepts a prompt, asks the system for a runtime permission:
 * the camera for action code 0, and fine and coarse location for every other code.
 */
package app.contacthistory;

import androidx.core.app.ActivityCompat;

import com.garvirio.mvp_Improved.history.ContactHistoryActivity;

import app.core.ConfirmCallback;

public final class PermissionRequestTask implements ConfirmCallback {
    public final int action;
    public final ContactHistoryActivity activity;

    public PermissionRequestTask(ContactHistoryActivity contactHistoryActivity, int i) {
        this.action = i;
        this.activity = contactHistoryActivity;
    }

    @Override
    public final void onConfirm() {
        switch (this.action) {
            case 0:
                ContactHistoryActivity contactHistoryActivity = this.activity;
                int i = ContactHistoryActivity.FLAG_NONE;
                // Request code 451 identifies the camera request when the result reaches the
                // activity's onRequestPermissionsResult.
                ActivityCompat.requestPermissions(contactHistoryActivity, new String[]{"android.permission.CAMERA"}, 451);
                return;
            default:
                ContactHistoryActivity contactHistoryActivity2 = this.activity;
                int i2 = ContactHistoryActivity.FLAG_NONE;
                // Both location permissions go in one request under code 453, so the result
                // arrives once with two grant entries.
                ActivityCompat.requestPermissions(contactHistoryActivity2, new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, 453);
                return;
        }
    }
}
