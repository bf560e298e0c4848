package app.license;

public final class LicenseException extends Exception {
	public LicenseException(String message) {
		super(message);
	}
}
