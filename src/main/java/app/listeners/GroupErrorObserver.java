package app.listeners;

import androidx.lifecycle.Observer;

import com.garvirio.android.activity.ContactSelectorActivity_;

import app.events.ServerEvent;

public final class GroupErrorObserver implements Observer {
    public final ContactSelectorActivity_ activity;
    public final int kind;

    public GroupErrorObserver(ContactSelectorActivity_ activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onChanged(Object error) {
        if (error != null) {
            ContactSelectorActivity_.handleRequestError(activity, (ServerEvent) error);
        }
    }
}
