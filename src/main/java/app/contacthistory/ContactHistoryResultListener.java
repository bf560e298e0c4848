/*
 * Serves as both an activity-result callback and a confirm callback, forwarding each event to a
 * static handler on the history activity.
 */
package app.contacthistory;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.garvirio.mvp_Improved.history.ContactHistoryActivity;

import app.core.ConfirmCallback;

public final class ContactHistoryResultListener implements ActivityResultCallback, ConfirmCallback {
    public final ContactHistoryActivity activity;

    public ContactHistoryResultListener(final ContactHistoryActivity activity) {
        this.activity = activity;
    }

    /**
     * Hands the captured result to onVideoCaptured together with the owning activity.
     */
    @Override
    public final void onActivityResult(Object result) {
        // result is androidx.activity.result.ActivityResult
        ContactHistoryActivity.onVideoCaptured(this.activity, (ActivityResult) result);
    }

    /**
     * A confirmation opens the activity's delete dialog.
     */
    @Override
    public final void onConfirm() {
        ContactHistoryActivity.showDeleteDialog(this.activity);
    }
}
