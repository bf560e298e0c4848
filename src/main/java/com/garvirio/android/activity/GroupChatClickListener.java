/*
 * Click handler for a group chat screen that dispatches on actionId. Action 0 switches between two
 * on-screen keyboard panels and relabels the pressed button. Any other value starts a voice
 * recording, after checking first the PIN and then the microphone permission.
 */
package com.garvirio.android.activity;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.core.ActivationHelper;
import app.core.PinDialogs;
import listeners.PermissionRationaleListener;
import app.storage.PinManager;
import com.garvirio.beta.R;

public final class GroupChatClickListener implements View.OnClickListener {
    public final int actionId;
    public final GroupChatActivity activity;

    public GroupChatClickListener(final GroupChatActivity activity, final int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        switch (this.actionId) {
            case 0:
                final AppCompatActivity appCompatActivity = this.activity;
                final int flag_NONE = GroupChatActivity.FLAG_NONE;
                final View container1 = appCompatActivity.findViewById(R.id.container_1);
                final View container2 = appCompatActivity.findViewById(R.id.container_2);
                // Visibility 0 is VISIBLE and 8 is GONE, so after the click exactly one of the two
                // containers is shown.
                if (container1.getVisibility() == 0) {
                    container1.setVisibility(8);
                    container2.setVisibility(0);
                    ((TextView)view).setText(R.string.BUTTON_LETTERS_LABEL);
                }
                else {
                    container1.setVisibility(0);
                    container2.setVisibility(8);
                    ((TextView)view).setText(R.string.BUTTON_CHARS_LABEL);
                }
                return;
            default:
                final GroupChatActivity activity = this.activity;
                final int flag_NONE2 = GroupChatActivity.FLAG_NONE;
                activity.getClass();
                // Without a PIN, no permission is requested; the user only sees the can't-download
                // dialog.
                if (!PinManager.getInstance().hasPin()) {
                    PinDialogs.showCantDownloadDialog(activity);
                    return;
                }
                // 0 is PERMISSION_GRANTED; if the permission is granted, recording into the
                // current thread starts at once.
                if (ContextCompat.checkSelfPermission(activity, "android.permission.RECORD_AUDIO") == 0) {
                    ActivationHelper.startAudioRecording(activity, activity.viewModel.getThreadId());
                    return;
                }
                // When Android calls for a rationale, a confirm dialog comes first and
                // PermissionRationaleListener with action 1 continues from it. Otherwise the
                // permission is requested directly with code 601.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.RECORD_AUDIO")) {
                    PinDialogs.showConfirmDialog(activity, activity.getString(R.string.QTN_WARNING_TITLE), activity.getString(R.string.PERMISSION_REQUEST_RATIONALE_AUDIO), new PermissionRationaleListener(activity, 1));
                    return;
                }
                ActivityCompat.requestPermissions(activity, new String[]{"android.permission.RECORD_AUDIO"}, 601);
        }
    }
}
