/*
 * Handles a dialog button according to the mode fixed at construction. Mode 0 cancels the dialog.
 * Any other mode first shows the license-expired dialog over the current activity, then dismisses
 * this dialog.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import app.license.LicenseManager;
import com.garvirio.android.PrivateDroidApplication;

public final class CancelOrDismissListener implements DialogInterface.OnClickListener {
    public final int mode;

    public CancelOrDismissListener(int mode) {
        this.mode = mode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                dialog.cancel();
                break;

            default:
                LicenseManager licMgr = LicenseManager.getInstance();
                licMgr.showLicenseExpiredDialog(PrivateDroidApplication.getCurrentActivity(), true);
                dialog.dismiss();
                break;
        }
    }
}
