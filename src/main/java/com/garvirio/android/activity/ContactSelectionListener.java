package com.garvirio.android.activity;

import com.garvirio.android.contacts.PhoneNumberInfo;

import lookup.PhoneNumberLookup;
import app.model.Conversation;
import records.ContactViewRecord;
import selection.ActionModeUtils;
import selector.ContactListAdapter;

import java.util.ArrayList;
import java.util.Iterator;

final class ContactSelectionListener extends ActionModeUtils.UpdateCallback<String> {
    final ContactSelectorActivity_ activity;

    @Override
    public final void onSelectionUpdated() {
    }

    ContactSelectionListener(ContactSelectorActivity_ contactSelectorActivity) {
        this.activity = contactSelectorActivity;
    }

    @Override
    public final void onItemChanged(String str, boolean z) {
        int position = this.activity.selectionAdapter.getPosition(str);
        if (this.activity.contacts.size() > position) {
            ContactViewRecord contactViewRecord = this.activity.contacts.get(position);
            if (contactViewRecord instanceof Conversation) {
                this.activity.contactSelectorViewModel.selectConversation((Conversation) contactViewRecord, z);
            } else {
                ContactListAdapter contactListAdapter = this.activity.contactSelectorViewModel;
                contactListAdapter.getClass();
                ArrayList<PhoneNumberInfo> lookupNumbers = PhoneNumberLookup.getInstance().lookupNumbers(contactViewRecord);
                // Several numbers: nothing to do if one is already selected, otherwise let the user choose
                if (lookupNumbers.size() > 1) {
                    Iterator<PhoneNumberInfo> it = lookupNumbers.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            if (z) {
                                ContactSelectorActivity_.showMultiChoiceDialog(this.activity, str, lookupNumbers);
                                this.activity.updateSelectionViews();
                                return;
                            }
                            ContactListAdapter contactListAdapter2 = this.activity.contactSelectorViewModel;
                            Iterator<PhoneNumberInfo> it2 = lookupNumbers.iterator();
                            while (it2.hasNext()) {
                                contactListAdapter2.selectPhoneNumber(str, it2.next(), false);
                            }
                            break;
                        }
                        PhoneNumberInfo next = it.next();
                        if (z && this.activity.contactSelectorViewModel.getSelectedNumbers().contains(next)) {
                            return;
                        }
                    }
                } else if (lookupNumbers.size() == 1) {
                    this.activity.contactSelectorViewModel.selectPhoneNumber(str, lookupNumbers.get(0), z);
                }
            }
        }
        this.activity.updateSelectionViews();
    }
}
