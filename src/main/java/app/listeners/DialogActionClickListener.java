package app.listeners;

import android.app.AlertDialog;
import android.view.View;

import com.garvirio.android.activity.ContactSelectorActivity_;

public final class DialogActionClickListener implements View.OnClickListener {
    public final int kind;
    public final ContactSelectorActivity_ activity;
    public final AlertDialog dialog;

    public DialogActionClickListener(int kind, ContactSelectorActivity_ activity, AlertDialog dialog) {
        this.kind = kind;
        this.activity = activity;
        this.dialog = dialog;
    }

    // the group could not be created: close the notice, the selection stays for another try
    @Override
    public final void onClick(View view) {
        dialog.dismiss();
    }
}
