package pin;

public final class KeyException extends Exception {
	public KeyException(Throwable cause) {
		super(cause);
	}
}
