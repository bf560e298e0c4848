package listeners;

import androidx.core.app.ActivityCompat;

import com.garvirio.android.activity.GroupChatActivity;

import app.core.ConfirmCallback;

public final class PermissionRationaleListener implements ConfirmCallback {
    public final GroupChatActivity activity;
    public final int kind;

    public PermissionRationaleListener(GroupChatActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onConfirm() {
        ActivityCompat.requestPermissions(activity, new String[]{"android.permission.RECORD_AUDIO"}, 601);
    }
}
