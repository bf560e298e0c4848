/*
 * Numeric setting whose valid values run from 0 to 255 inclusive.
 */
package app.settings;

final class UnsignedByteSetting extends RangedLongSetting {
    public UnsignedByteSetting() {
    	super(0xFFL);
    }
}
