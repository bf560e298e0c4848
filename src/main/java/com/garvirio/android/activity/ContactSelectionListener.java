/*
 * Turns selection-tracker events in the contact selector into selection changes in its view model.
 * A key is mapped to a position, and the position to a record in the activity's contacts list.
 * Conversations are selected directly, while contacts are resolved to their phone numbers through
 * PhoneNumberLookup. The activity's selection views are then refreshed, except on the early return
 * for a number that is already selected.
 */
package com.garvirio.android.activity;

import com.garvirio.android.contacts.PhoneNumberInfo;

import androidx.recyclerview.selection.SelectionTracker;

import lookup.PhoneNumberLookup;
import app.model.Conversation;
import records.Record;
import app.share.ui.ContactListAdapter;

import java.util.ArrayList;
import java.util.Iterator;

final class ContactSelectionListener extends SelectionTracker.SelectionObserver<String> {
    final ContactSelectorActivity_ activity;

    @Override
    public final void onSelectionChanged() {
    }

    ContactSelectionListener(ContactSelectorActivity_ contactSelectorActivity) {
        this.activity = contactSelectorActivity;
    }

    /**
     * str is the item's key and z its new selected state; the same key is passed on to the view
     * model and to the multi-choice dialog.
     */
    @Override
    public final void onItemStateChanged(String str, boolean z) {
        int position = this.activity.selectionAdapter.getPosition(str);
        // Positions past the end of contacts change nothing, but the views are still refreshed at
        // the bottom.
        if (this.activity.contacts.size() > position) {
            Record contactViewRecord = this.activity.contacts.get(position);
            if (contactViewRecord instanceof Conversation) {
                this.activity.contactSelectorViewModel.selectConversation((Conversation) contactViewRecord, z);
            } else {
                ContactListAdapter contactListAdapter = this.activity.contactSelectorViewModel;
                contactListAdapter.getClass();
                ArrayList<PhoneNumberInfo> lookupNumbers = PhoneNumberLookup.getInstance().getNumbers(contactViewRecord);
                // Several numbers: nothing to do if one is already selected, otherwise let the user choose
                if (lookupNumbers.size() > 1) {
                    Iterator<PhoneNumberInfo> it = lookupNumbers.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            // Reached once the scan has found no selected number. Selecting opens
                            // the dialog so one number can be picked; deselecting clears every
                            // number of the contact.
                            if (z) {
                                ContactSelectorActivity_.showMultiChoiceDialog(this.activity, str, lookupNumbers);
                                this.activity.updateSelectionViews();
                                return;
                            }
                            ContactListAdapter contactListAdapter2 = this.activity.contactSelectorViewModel;
                            Iterator<PhoneNumberInfo> it2 = lookupNumbers.iterator();
                            while (it2.hasNext()) {
                                contactListAdapter2.selectNumber(str, it2.next(), false);
                            }
                            break;
                        }
                        PhoneNumberInfo next = it.next();
                        // Example: a contact has numbers A and B, and B is already selected.
                        // Selecting the contact returns here and leaves the selection views
                        // untouched.
                        if (z && this.activity.contactSelectorViewModel.getSelectedNumbers().contains(next)) {
                            return;
                        }
                    }
                } else if (lookupNumbers.size() == 1) {
                    this.activity.contactSelectorViewModel.selectNumber(str, lookupNumbers.get(0), z);
                }
            }
        }
        this.activity.updateSelectionViews();
    }
}
