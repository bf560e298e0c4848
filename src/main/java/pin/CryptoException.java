package pin;

public final class CryptoException extends Exception {
	public CryptoException(Throwable cause) {
		super(cause);
	}
}
