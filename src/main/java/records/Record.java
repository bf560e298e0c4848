/*
 * Serializable base type whose subclasses each supply a string value.
 */
package records;

import java.io.Serializable;

public abstract class Record implements Serializable {

	public abstract String getValue();
}
