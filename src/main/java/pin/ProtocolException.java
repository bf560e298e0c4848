package pin;

public final class ProtocolException extends Exception {
	public ProtocolException(Throwable cause) {
		super(cause);
	}
}
