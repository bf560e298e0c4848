package com.garvirio.android.activity;

import androidx.appcompat.widget.SearchView;

final class ContactSearchQueryListener implements SearchView.OnQueryTextListener {
    final ContactSelectorActivity_ activity;

    ContactSearchQueryListener(ContactSelectorActivity_ contactSelectorActivity) {
        this.activity = contactSelectorActivity;
    }

    @Override
    public final void a(String str) {
        this.activity.contactSelectorViewModel.filter(str);
    }

    @Override
    public final void b(String str) {
    }
}
