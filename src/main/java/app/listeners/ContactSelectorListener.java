package app.listeners;

import android.view.MotionEvent;

import androidx.lifecycle.Observer;

import com.garvirio.android.activity.ContactSelectorActivity_;

import selection.ItemActivationListener;
import selection.ListSelection;

public final class ContactSelectorListener implements Observer, ItemActivationListener {

    public final ContactSelectorActivity_ activity;

    public ContactSelectorListener(ContactSelectorActivity_ contactSelectorActivity_) {
        this.activity = contactSelectorActivity_;
    }

    @Override
    public final boolean onItemActivated(MotionEvent motionEvent, ListSelection.SelectionItem selectionItem) {
        ContactSelectorActivity_.onSelectionItemActivated(this.activity, selectionItem);
        return true;
    }

    @Override
        public final void onChanged(Object obj) {
        ContactSelectorActivity_.onLookupResultChanged(this.activity);
    }
}
