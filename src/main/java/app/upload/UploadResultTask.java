package app.upload;

import com.garvirio.android.PrivateDroidApplication;
import com.garvirio.android.contacts.PhoneNumberInfo;
import com.garvirio.beta.R;

import app.core.StringHolder;
import app.executor.CountedTask;
import app.model.Conversation;
import app.share.SharePresenter;

final class UploadResultTask extends CountedTask {
	final MessageUploadTask owner;

	@Override
	protected final void onAborted() {
	}

	@Override
	protected final void onFinished() {
		int recipientSize = this.owner.attachments.size();
		int attachmentSize = this.owner.recipients.size();
		int totalSize = recipientSize + attachmentSize;

		if (this.owner.errors.size() > 0) {
			((SharePresenter) this.owner.resultHandler).showError(new StringHolder(PrivateDroidApplication.getContext().getString(R.string.FILE_UPLOAD_ERROR)));
		} else if (totalSize == 1) {
			if (attachmentSize == 1) {
				((SharePresenter) this.owner.resultHandler).onSentToContact((PhoneNumberInfo) this.owner.recipients.get(0));
			} else {
				((SharePresenter) this.owner.resultHandler).onSentToConversation((Conversation) this.owner.attachments.get(0));
			}

		} else {
			((SharePresenter) this.owner.resultHandler).onSentToMultiple();
		}
	}

	UploadResultTask(MessageUploadTask owner, int count) {
		super(count);
		this.owner = owner;
	}
}
