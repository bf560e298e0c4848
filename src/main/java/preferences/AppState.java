package preferences;

// The stage the configuration reached in this run (2 once the OTP is verified).
public enum AppState {
	INSTANCE;

	private volatile int state;

	public final void setState(int state) {
		this.state = state;
	}
}
