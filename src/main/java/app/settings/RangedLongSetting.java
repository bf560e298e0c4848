/*
 * Numeric setting that is valid only from 0 to maxValue inclusive; a value of -1 means nothing has
 * been parsed yet.
 */
package app.settings;

class RangedLongSetting extends SettingValue {
    public long value = -1;
    private final long maxValue;

    public RangedLongSetting(long maxValue) {
    	this.maxValue = maxValue;
    }

    @Override
    public final void parse(String value) {
        seen = true;
        valid = false;
        // Non-numeric text throws NumberFormatException here. An out-of-range number is still
        // stored, for example 70000 with a 65535 limit, but valid stays false.
        final long val = Long.parseLong(value);
        this.value = val;
        if (val <= maxValue && val >= 0)
        	valid = true;
    }
    
}
