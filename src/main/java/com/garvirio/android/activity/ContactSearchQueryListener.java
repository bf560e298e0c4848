/*
 * Passes each change in the search text to the contact selector's filter. Both callbacks return
 * false, so the SearchView keeps its default handling, and submitting adds no action of its own.
 */
package com.garvirio.android.activity;

import androidx.appcompat.widget.SearchView;

final class ContactSearchQueryListener implements SearchView.OnQueryTextListener {
    final ContactSelectorActivity_ activity;

    ContactSearchQueryListener(ContactSelectorActivity_ contactSelectorActivity) {
        this.activity = contactSelectorActivity;
    }

    @Override
    public final boolean onQueryTextChange(String str) {
        this.activity.contactSelectorViewModel.filterContacts(str);
        return false;
    }

    @Override
    public final boolean onQueryTextSubmit(String str) {
        return false;
    }
}
