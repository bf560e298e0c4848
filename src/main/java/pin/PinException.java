/*
 * Checked exception that carries only a reason message, passed to the superclass.
 */
package pin;

public final class PinException extends Exception {
	public PinException(String reason) {
		super(reason);
	}
}
