/*
 * Holds one string set at construction and exposes it only through getValue.
 */
package app.core;

public final class StringHolder {

    public StringHolder(String value) {
        this.value = value;
    }

    private String value;

    public final String getValue() {
        return value;
    }
}
