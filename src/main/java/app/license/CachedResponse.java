package app.license;

// The licence server's answer for one right, kept for the time the server allows.
final class CachedResponse {
	private final boolean granted;
	private final String reason;
	private final long validitySeconds;

	CachedResponse(boolean granted, String reason, long validitySeconds) {
		this.granted = granted;
		this.reason = reason;
		this.validitySeconds = validitySeconds;
	}

	final boolean isGranted() {
		return granted;
	}

	final String getReason() {
		return reason;
	}

	final long getValiditySeconds() {
		return validitySeconds;
	}

	@Override
	public final String toString() {
		return "CachedResponse[granted " + granted + " for " + validitySeconds + " s" + (granted ? "" : ", " + reason) + "]";
	}
}
