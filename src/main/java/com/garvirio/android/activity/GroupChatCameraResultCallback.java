/*
 * Handles the camera result for a group chat, and the confirmation that comes before a storage
 * permission request. A returned picture URI is saved into the current thread by FileSaveTask. The
 * confirm path requests READ_EXTERNAL_STORAGE with request code 440, which the activity's
 * permission result handler receives.
 */
package com.garvirio.android.activity;

import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.app.ActivityCompat;

import app.core.ConfirmCallback;
import attachment.FileSaveTask;
import com.garvirio.beta.R;

public final class GroupChatCameraResultCallback implements ActivityResultCallback, ConfirmCallback {
    public final GroupChatActivity activity;

    public GroupChatCameraResultCallback(GroupChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Object obj) {
        GroupChatActivity activity = this.activity;
        ActivityResult activityResult = (ActivityResult) obj;
        int flag_NONE = GroupChatActivity.FLAG_NONE;
        activity.getClass();
        // -1 is RESULT_OK and 0 is RESULT_CANCELED. A cancel is silent and any other failure shows
        // a toast. Example: RESULT_OK with no data has code -1, not 0, so it toasts.
        if (activityResult.getData() == null || activityResult.getResultCode() != -1) {
            if (activityResult.getResultCode() != 0) {
                Toast.makeText(activity, R.string.CAMERA_NOT_AVAILABLE, 0).show();
                return;
            }
            return;
        }
        new FileSaveTask(activity, activityResult.getData().getData(), true, activity, activity.viewModel.getThreadId(), true).execute(new Void[0]);
    }

    @Override
    public final void onConfirm() {
        GroupChatActivity activity = this.activity;
        int flag_NONE = GroupChatActivity.FLAG_NONE;
        activity.getClass();
        ActivityCompat.requestPermissions(activity, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 440);
    }
}
