package v1;

import android.app.ProgressDialog;

import androidx.lifecycle.Observer;

import com.garvirio.android.activity.ContactSelectorActivity_;
import com.garvirio.beta.R;

// The selection's sends: true while they go out (a progress shows), false when they are done.
public final class PendingObserver implements Observer {
    public final ContactSelectorActivity_ activity;
    public final int kind;
    private ProgressDialog progress;

    public PendingObserver(ContactSelectorActivity_ activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onChanged(Object pending) {
        if (Boolean.TRUE.equals(pending)) {
            progress = new ProgressDialog(activity, R.style.PGSM_Progress_modern);
            progress.setMessage(activity.getString(R.string.DROID_MESSAGE_TYPE_SENDING));
            progress.setIndeterminate(true);
            progress.show();
        } else if (progress != null) {
            progress.dismiss();
        }
    }
}
