package app.registration;

// One step of the self-registration: state (1 in progress, 4 done), progress percent and the text shown.
public final class RegistrationStatus {
	private int state;
	private int progress;
	private int messageId;

	public final int getState() {
		return state;
	}

	public final void setState(int state) {
		this.state = state;
	}

	public final int getProgress() {
		return progress;
	}

	public final void setProgress(int progress) {
		this.progress = progress;
	}

	public final int getTextResId() {
		return messageId;
	}

	public final void setMessageId(int messageId) {
		this.messageId = messageId;
	}
}
