/*
 * Handles a file picked for a group chat, and the confirmation before a location permission
 * request. A returned URI gets a persistable grant and is then saved into the current thread by
 * FileSaveTask. The confirm path requests fine and coarse location with request code 453.
 */
package com.garvirio.android.activity;

import android.net.Uri;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.app.ActivityCompat;

import app.core.ConfirmCallback;
import attachment.FileSaveTask;

public final class GroupChatFileResultCallback implements ActivityResultCallback, ConfirmCallback {
    public final GroupChatActivity activity;

    public GroupChatFileResultCallback(GroupChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Object obj) {
        GroupChatActivity activity = this.activity;
        ActivityResult activityResult = (ActivityResult) obj;
        int flag_NONE = GroupChatActivity.FLAG_NONE;
        activity.getClass();
        // Only RESULT_OK (-1) with an intent carrying a non-null URI is saved; anything else is
        // ignored without a message.
        if (activityResult.getResultCode() == -1 && activityResult.getData() != null) {
            Uri data = activityResult.getData().getData();
            if (data != null) {
                // Flag 3 combines the read (1) and write (2) URI grants, keeping access to the
                // picked file beyond this result.
                activity.getContentResolver().takePersistableUriPermission(data, 3);
                new FileSaveTask(activity, data, true, activity, activity.viewModel.getThreadId(), false).execute(new Void[0]);
            }
        }
    }

    @Override
    public final void onConfirm() {
        GroupChatActivity activity = this.activity;
        int flag_NONE = GroupChatActivity.FLAG_NONE;
        activity.getClass();
        ActivityCompat.requestPermissions(activity, new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, 453);
    }
}
