/*
 * Checked exception type that declares no fields, constructors or methods of its own.
 */
package app.keymanager;

public final class KeyServerException extends Exception {

}
