/*
 * Checked exception whose message appends "has revoked key" to the caller ID passed in.
 */
package app.keymanager;

public final class RevokedKeyException extends Exception {

	String keyName;

	public RevokedKeyException(String callerId) {
		this.keyName = callerId;
	}

	@Override
	public final String getMessage() {
		return keyName + " has revoked key";
	}

}
