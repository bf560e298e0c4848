/*
 * Holds one cached license entry: a type code, an id and a validity range. invalidate overwrites
 * the type with 10 and leaves the range untouched. isValid is false without a range; otherwise it
 * delegates to the range, which also needs a server time to have been set.
 */
package app.license;

public final class LicenseStatus {
    private final String id;
    private int type;
    private final TimestampRange validity;

    LicenseStatus(int type, String id, TimestampRange validity) {
        this.type = type;
        this.id = id;
        this.validity = validity;
    }

    protected final String getId() {
        return this.id;
    }

    public final int getType() {
        return this.type;
    }

    protected final TimestampRange getValidity() {
        return this.validity;
    }

    protected final void invalidate() {
        this.type = 10;
    }

    public final boolean isValid() {
        TimestampRange timestampRange = this.validity;
        return timestampRange != null && timestampRange.isValid();
    }

    @Override
    public final String toString() {
        // The trailing F part shows the range's validity result, and computing it logs through
        // TimestampRange.isValid.
        return "LicenseStatus cache: type " + this.type + " id " + this.id + " valid: " + (this.validity == null ? " null" : this.validity.toString()) + " - F: " + (this.validity == null ? " null" : Boolean.valueOf(this.validity.isValid()));
    }

}
