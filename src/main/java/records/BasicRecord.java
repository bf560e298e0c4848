/*
 * Mutable key/value record; only value is exposed through getValue, and equality is by identity.
 */
package records;

public final class BasicRecord extends Record {

	private String key;
	private String value;

	@Override
	public final String getValue() {
		return value;
	}

	public final String getKey() {
		return key;
	}

	public final void setValue(String newValue) {
		value = newValue;
	}

	public final void setKey(String newKey) {
		key = newKey;
	}
}
