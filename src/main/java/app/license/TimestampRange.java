/*
 * Parses a "start,end" text into two LicenseTime bounds. A range is valid only once setServerTime
 * has supplied a reference time; then the start must not be too far ahead and the end must still
 * hold. Parse errors are logged, not thrown, and leave the failing bound null.
 */
package app.license;

import app.log.Log2;

public final class TimestampRange {
    protected LicenseTime start = null;
    public LicenseTime end = null;
    private LicenseTime serverTime = null;

    public TimestampRange(String rawRange) {
        // Without a comma, indexOf gives -1 and substring throws, so the error is caught and both
        // bounds stay null.
        int separator = rawRange.indexOf(",");
        try {
            this.start = new LicenseTime(rawRange.substring(0, separator));
            this.end = new LicenseTime(rawRange.substring(separator + 1));
        } catch (Exception e) {
            Log2.logError("Error while parsing timestamp range text: " + rawRange, e);
        }
    }

    protected final boolean isValid() {
        // Short-circuits to false when no server time is set, and logs the result on every call.
        boolean result = this.serverTime != null && this.start.isNotTooFarAhead(this.serverTime.getTimestamp()) && this.end.isStillValid(this.serverTime.getTimestamp());
        Log2.logAt(Log2.infoLevel, "License is isValidWithServerTime: " + result);
        return result;
    }

    public final void setServerTime(LicenseTime serverTime) {
        this.serverTime = serverTime;
    }

    @Override
    public final String toString() {
        return this.start.toString() + " to " + this.end;
    }
}
