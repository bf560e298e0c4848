package app.listeners;

import androidx.lifecycle.Observer;

import app.model.Thread;

import com.garvirio.android.activity.ContactSelectorActivity_;

public final class SelectionResetObserver implements Observer {
    public final ContactSelectorActivity_ activity;
    public final int kind;

    public SelectionResetObserver(ContactSelectorActivity_ activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onChanged(Object result) {
        if (result != null) {
            ContactSelectorActivity_.handleGroupResult(activity, (Thread) result);
        }
    }
}
