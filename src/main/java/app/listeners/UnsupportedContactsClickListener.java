package app.listeners;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import app.model.Conversation;

import com.garvirio.android.activity.ContactSelectorActivity_;
import com.garvirio.android.activity.GroupChatActivity;

import java.util.ArrayList;

public final class UnsupportedContactsClickListener implements View.OnClickListener {
    public final ContactSelectorActivity_ activity;
    public final AlertDialog dialog;
    public final ArrayList members;
    public final Conversation conversation;

    public UnsupportedContactsClickListener(ContactSelectorActivity_ activity, AlertDialog dialog, ArrayList members,
                                            Conversation conversation) {
        this.activity = activity;
        this.dialog = dialog;
        this.members = members;
        this.conversation = conversation;
    }

    // some contacts cannot chat in groups: the group opens with the others, if any are left
    @Override
    public final void onClick(View view) {
        dialog.dismiss();
        if (members != null && !members.isEmpty()) {
            Intent intent = new Intent(activity, GroupChatActivity.class);
            intent.putExtra("name", conversation.getTitle());
            intent.putExtra("id", conversation.getTimestamp());
            activity.startActivity(intent);
        }
        activity.finish();
    }
}
