/*
 * Numeric setting valid from 0 to 4294967295, the unsigned 32-bit range.
 */
package app.settings;

final class UnsignedIntSetting extends RangedLongSetting {
    public UnsignedIntSetting() {
        super(0xFFFFFFFFL);
    }
}
