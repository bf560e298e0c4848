/*
 * Reports the final result of a send when its CountedTask completes. It reports a generic upload
 * error if any error was collected; otherwise it reports success to a contact, to a group or to
 * multiple recipients.
 */
package app.upload;

import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.android.contacts.PhoneNumberInfo;
import com.garvirio.beta.R;

import app.core.StringHolder;
import app.executor.CountedTask;
import app.model.Conversation;
import app.share.ui.ContactListAdapter;

final class UploadResultTask extends CountedTask {
	final MessageUploadTask owner;

	@Override
	protected final void onAbort() {
	}

	@Override
	protected final void onComplete() {
		int recipientSize = this.owner.attachments.size();
		int attachmentSize = this.owner.recipients.size();
		// recipientSize holds owner.attachments' size and attachmentSize holds owner.recipients'
		// size. With one entry in total, a lone recipient goes to onSentToContact and a lone
		// attachments entry is cast to Conversation. Zero entries fall through to
		// onSentToMultiple.
		int totalSize = recipientSize + attachmentSize;

		if (this.owner.errors.size() > 0) {
			this.owner.resultHandler.onFileSendError(new StringHolder(PrivateDroidApplication.getContext().getString(R.string.FILE_UPLOAD_ERROR)));
		} else if (totalSize == 1) {
			if (attachmentSize == 1) {
				this.owner.resultHandler.onSentToContact((PhoneNumberInfo) this.owner.recipients.get(0));
			} else {
				this.owner.resultHandler.onSentToGroup((Conversation) this.owner.attachments.get(0));
			}

		} else {
			this.owner.resultHandler.onSentToMultiple();
		}
	}

	UploadResultTask(MessageUploadTask owner, int count) {
		super(count);
		this.owner = owner;
	}
}
