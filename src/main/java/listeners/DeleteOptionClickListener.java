package listeners;

import android.content.DialogInterface;

import com.garvirio.android.activity.GroupInfoActivity;

public final class DeleteOptionClickListener implements DialogInterface.OnClickListener {
    public final GroupInfoActivity activity;
    public final int kind;

    public DeleteOptionClickListener(GroupInfoActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        GroupInfoActivity.applyLeaveChoice(activity, which);
    }
}
