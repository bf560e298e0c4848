package app.listeners;

import androidx.lifecycle.Observer;

import app.contactpicker.GlobalHistoryFragment;

public final class EntriesObserver implements Observer {
    public final GlobalHistoryFragment fragment;
    public final int kind;

    public EntriesObserver(GlobalHistoryFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    // the history was cleared: show what is left
    @Override
    public final void onChanged(Object cleared) {
        if (Boolean.TRUE.equals(cleared)) {
            fragment.onHistoryChanged();
        }
    }
}
