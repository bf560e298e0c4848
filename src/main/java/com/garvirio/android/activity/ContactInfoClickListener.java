/*
 * Click handler bound to one contact entry; it opens that entry's history screen, and the adapter
 * only supplies the activity.
 */
package com.garvirio.android.activity;

import android.view.View;

public final class ContactInfoClickListener implements View.OnClickListener {

    public final ContactInfoActivity.ContactAdapter adapter;
    public final ContactInfoActivity.ContactEntry entry;

    public ContactInfoClickListener(ContactInfoActivity.ContactAdapter adapter, ContactInfoActivity.ContactEntry entry) {
        this.adapter = adapter;
        this.entry = entry;
    }

    @Override
    public void onClick(View v) {
        ContactInfoActivity.openHistory(adapter.activity, this.entry);
    }

}
