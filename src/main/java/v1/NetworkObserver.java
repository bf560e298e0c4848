package v1;

import androidx.lifecycle.Observer;

import com.garvirio.android.activity.ContactSelectorActivity_;

import app.events.ServerEvent;

public final class NetworkObserver implements Observer {
    public final ContactSelectorActivity_ activity;
    public final int kind;

    public NetworkObserver(ContactSelectorActivity_ activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onChanged(Object obj) {
        if (obj != null) {
            ContactSelectorActivity_.handleRequestError(activity, (ServerEvent) obj);
        }
    }
}
