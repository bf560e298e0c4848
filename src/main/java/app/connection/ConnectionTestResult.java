package app.connection;

// The state of one connection test (97 UDP, 98 SIP over TLS, 99 HTTPS) and the address it tried.
public final class ConnectionTestResult {
	private final int testId;
	private final int state;
	private final String detail;

	public ConnectionTestResult(int testId, int state, String detail) {
		this.testId = testId;
		this.state = state;
		this.detail = detail;
	}

	public final int getTestId() {
		return testId;
	}

	public final int getState() {
		return state;
	}

	public final String getDetail() {
		return detail;
	}
}
