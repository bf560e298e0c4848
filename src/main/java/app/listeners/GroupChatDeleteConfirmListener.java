package app.listeners;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.garvirio.beta.R;

public final class GroupChatDeleteConfirmListener implements View.OnClickListener {
    public final Activity activity;
    public final Dialog dialog;
    public final int kind;

    public GroupChatDeleteConfirmListener(Activity activity, Dialog dialog, int kind) {
        this.activity = activity;
        this.dialog = dialog;
        this.kind = kind;
    }

    // licence expired: write to the address the dialog names
    @Override
    public final void onClick(View view) {
        dialog.dismiss();
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + activity.getString(R.string.INFO_EMAIL_ADDRESS)));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            app.log.Log2.logError("No mail application", e);
        }
    }
}
