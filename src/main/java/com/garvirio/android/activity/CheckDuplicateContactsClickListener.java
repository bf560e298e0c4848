/*
 * Click handler that re-sorts the activity's duplicate contact list by phone number through the
 * activity's static sort helper.
 */
package com.garvirio.android.activity;

import android.view.View;

final class CheckDuplicateContactsClickListener implements View.OnClickListener {
    final CheckDuplicateContactsActivity activity;

    CheckDuplicateContactsClickListener(CheckDuplicateContactsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        CheckDuplicateContactsActivity.applySortByPhoneNumber(this.activity, this.activity.duplicateContacts);
    }
}
