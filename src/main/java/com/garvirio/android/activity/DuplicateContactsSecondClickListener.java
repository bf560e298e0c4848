/*
 * Click handler that re-sorts the activity's duplicate contact list by name through the activity's
 * static sort helper.
 */
package com.garvirio.android.activity;

import android.view.View;

final class DuplicateContactsSecondClickListener implements View.OnClickListener {
    final CheckDuplicateContactsActivity activity;

    DuplicateContactsSecondClickListener(CheckDuplicateContactsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        CheckDuplicateContactsActivity.applySortByName(this.activity, this.activity.duplicateContacts);
    }
}
