package app.listeners;

import android.content.DialogInterface;

import app.chat.menu.MessageActionCallback;

import com.garvirio.android.activity.GroupInfoActivity;
import com.garvirio.mvp_Improved.history.ContactHistoryActivity;

import java.util.ArrayList;

public final class RemoveContactConfirmListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object extra;

    public RemoveContactConfirmListener(int kind, Object target, Object extra) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                GroupInfoActivity.renameGroup((GroupInfoActivity) target, (String) extra);
                return;
            case 1:
                MessageActionCallback.onDeleteConfirmed((MessageActionCallback) target, (ArrayList) extra, dialog, which);
                return;
            default:
                ContactHistoryActivity.onDeleteChoice((ContactHistoryActivity) target, (ArrayList) extra, dialog, which);
                return;
        }
    }
}
