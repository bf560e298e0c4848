package listeners;

import android.content.DialogInterface;

import com.garvirio.android.activity.GroupInfoActivity;

public final class LeaveGroupConfirmListener implements DialogInterface.OnClickListener {
    public final GroupInfoActivity activity;

    public LeaveGroupConfirmListener(GroupInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        GroupInfoActivity.leaveGroup(activity);
        dialog.dismiss();
    }
}
