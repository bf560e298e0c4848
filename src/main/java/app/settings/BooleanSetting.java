/*
 * Boolean setting that accepts only the strings "0" and "1". Any other text, such as "true", marks
 * it invalid and leaves value unchanged.
 */
package app.settings;

final class BooleanSetting extends SettingValue {
    public boolean value = false;

    @Override
    public final void parse(String value) {
        seen = true;
        valid = false;
        if ("0".equals(value)) {
            this.value = false;
            valid = true;
        } else if ("1".equals(value)) {
            this.value = true;
            valid = true;
        }
    }
}
