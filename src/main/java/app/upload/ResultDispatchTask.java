/*
 * Reports the end of a multi-target attachment send to the owner's ContactListAdapter listener.
 * When the CountedTask base calls onComplete, a non-empty errors list yields one error callback;
 * otherwise a single target gets a contact- or group-specific callback and several get
 * onFileSentToMany. onAbort does nothing, since an aborting path reports its own error.
 */
package app.upload;

import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.android.contacts.PhoneNumberInfo;
import com.garvirio.beta.R;

import app.core.StringHolder;
import app.executor.CountedTask;
import app.model.Conversation;
import app.share.ui.ContactListAdapter;

final class ResultDispatchTask extends CountedTask {
    final AttachmentSendTask owner;

    @Override
    protected final void onComplete() {
        int totalSize = this.owner.messages.size() + this.owner.contacts.size();
        int size = this.owner.contacts.size();

        // Any error outranks successes, so one failed target reports the whole batch as failed.
        if (this.owner.errors.size() > 0) {
            String errorMessage = PrivateDroidApplication.getContext().getString(R.string.FILE_UPLOAD_ERROR);
            ((ContactListAdapter) this.owner.listener).onFileSendError(new StringHolder(errorMessage));
        }
        else if (totalSize == 1) {
            if (size == 1) {
                ((ContactListAdapter) this.owner.listener).onFileSentToContact((PhoneNumberInfo)this.owner.contacts.get(0));
            }
            else {
                ((ContactListAdapter) this.owner.listener).onFileSentToGroup((Conversation)this.owner.messages.get(0));
            }
        }
        else {
            ((ContactListAdapter) this.owner.listener).onFileSentToMany();
        }
    }

    @Override
    protected final void onAbort() {
    }

    ResultDispatchTask(AttachmentSendTask attachmentSendTask, int taskTargets) {
        super(taskTargets);
        this.owner = attachmentSendTask;
    }
}
