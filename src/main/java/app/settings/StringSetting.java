/*
 * Accepts any text, including the empty string, as valid; value starts empty.
 */
package app.settings;

final class StringSetting extends SettingValue {
    public String value = "";

    @Override
    public final void parse(String value) {
        seen = true;
        this.value = value;
        valid = true;
    }
}
