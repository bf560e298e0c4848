package app.listeners;

import android.app.AlertDialog;
import android.view.View;

import com.garvirio.android.activity.ContactSelectorActivity_;

public final class AttachmentWarningClickListener implements View.OnClickListener {
    public final ContactSelectorActivity_ activity;
    public final AlertDialog dialog;
    public final int kind;

    public AttachmentWarningClickListener(ContactSelectorActivity_ activity, AlertDialog dialog, int kind) {
        this.activity = activity;
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        ContactSelectorActivity_.dismissAttachmentWarning(activity, dialog);
    }
}
