/*
 * Links the contact selector screen to two sources of events. Item activation in the selection
 * library selects that item through the activity. Any change from an observed LiveData refreshes
 * the contact list.
 */
package app.listeners;

import android.view.MotionEvent;

import androidx.lifecycle.Observer;

import com.garvirio.android.activity.ContactSelectorActivity_;

import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.selection.OnItemActivatedListener;

public final class ContactSelectorListener implements Observer, OnItemActivatedListener {

    public final ContactSelectorActivity_ activity;

    public ContactSelectorListener(ContactSelectorActivity_ contactSelectorActivity_) {
        this.activity = contactSelectorActivity_;
    }

    @Override
    public final boolean onItemActivated(ItemDetailsLookup.ItemDetails selectionItem, MotionEvent motionEvent) {
        ContactSelectorActivity_.selectActivatedItem(this.activity, selectionItem);
        // Returning true tells the selection library that the activation was handled.
        return true;
    }

    @Override
        public final void onChanged(Object obj) {
        // The changed value is ignored. Every change triggers a full refresh.
        ContactSelectorActivity_.refreshContacts(this.activity);
    }
}
