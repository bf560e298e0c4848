/*
 * Base of parsed settings: seen records that parse ran, and valid records whether the last input
 * was accepted.
 */
package app.settings;

abstract class SettingValue {
    protected boolean seen = false;
    protected boolean valid = false;

    public abstract void parse(String value);
}
