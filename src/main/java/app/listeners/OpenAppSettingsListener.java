/*
 * Click handler that dismisses the dialog, opens the system app details settings page for this
 * app's own package, and finishes the duplicate contacts check screen.
 */
package app.listeners;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.garvirio.android.activity.CheckDuplicateContactsActivity;

public final class OpenAppSettingsListener implements View.OnClickListener {

    public final CheckDuplicateContactsActivity activity;

    public final AlertDialog dialog;

    public OpenAppSettingsListener(CheckDuplicateContactsActivity checkDuplicateContactsActivity, AlertDialog alertDialog) {
        this.activity = checkDuplicateContactsActivity;
        this.dialog = alertDialog;
    }

    @Override
        public final void onClick(View view) {
        dialog.dismiss();
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.addFlags(268435456);
        // fromParts builds a URI of the form package:<name>. For a package com.example, that is
        // package:com.example, which the settings action uses to select the app.
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
        // The activity is finished after the settings screen is started, so it is not on the back
        // stack when the user returns.
        activity.finish();
    }
}
