package app.listeners;

import androidx.lifecycle.Observer;

import app.contactpicker.ContactPickerFragment;

public final class SessionObserver implements Observer {
    public final ContactPickerFragment fragment;
    public final int kind;

    public SessionObserver(ContactPickerFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    // the pending request has an answer: the progress dialog goes
    @Override
    public final void onChanged(Object session) {
        ContactPickerFragment.dismissProgress(fragment);
    }
}
