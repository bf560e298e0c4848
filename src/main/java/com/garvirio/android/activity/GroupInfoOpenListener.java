/*
 * Dialog button handler for the contact selector that may open GroupInfoActivity for the
 * selector's group and then closes the dialog.
 */
package com.garvirio.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import app.contactpicker.ContactPickerFragment;

public final class GroupInfoOpenListener implements DialogInterface.OnClickListener {
    public final ContactSelectorActivity_ activity;
    public final boolean showGroupInfo;
    public final AlertDialog dialog;

    public GroupInfoOpenListener(ContactSelectorActivity_ activity, boolean showGroupInfo, AlertDialog dialog) {
        this.activity = activity;
        this.showGroupInfo = showGroupInfo;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // When showGroupInfo is false, the click only closes the dialog.
        if (this.showGroupInfo) {
            Intent intent = new Intent(this.activity, GroupInfoActivity.class);
            intent.putExtra("id", this.activity.contactSelectorViewModel.getGroupId());
            intent.putExtra("name", this.activity.contactSelectorViewModel.getGroupTitle());
            // The caller is reported as ContactPickerFragment's simple class name, while id and
            // name come from the selector's view model.
            intent.putExtra("activityName", ContactPickerFragment.class.getSimpleName());
            this.activity.startActivity(intent);
        }
        // The dialog held in the field is dismissed, not dialogInterface, and this happens on both
        // paths.
        this.dialog.dismiss();
    }
}
