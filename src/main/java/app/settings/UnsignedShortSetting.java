/*
 * Numeric setting valid from 0 to 65535, the unsigned 16-bit range.
 */
package app.settings;

final class UnsignedShortSetting extends RangedLongSetting {
    public UnsignedShortSetting() {
        super(0xFFFFL);
    }
}
