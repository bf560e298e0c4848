/*
 * Parses a license time given as 14 digits (year, month, day, hour, minute, second) in UTC into
 * epoch milliseconds. A leading '*' instead stores -100, meaning no limit; it prints as FOREVER
 * and passes both checks. Short or non-numeric input throws from substring or parseInt. Both
 * checks allow 15000 ms of slack around the server time.
 */
package app.license;

import java.util.Calendar;
import java.util.TimeZone;

import app.core.DateDigestUtil;

public final class LicenseTime {
    private long timestamp;

    protected LicenseTime(String input) throws Exception {
        if (input.charAt(0) == '*') {
            this.timestamp = -100;
            return;
        }
        int year = Integer.parseInt(input.substring(0, 4));
        int month = Integer.parseInt(input.substring(4, 6));
        int day = Integer.parseInt(input.substring(6, 8));
        int hours = Integer.parseInt(input.substring(8, 10));
        int minutes = Integer.parseInt(input.substring(10, 12));
        int seconds = Integer.parseInt(input.substring(12, 14));
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.set(Calendar.YEAR, year);
        // Calendar months are zero-based, hence the minus one.
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, seconds);
        this.timestamp = calendar.getTime().getTime();
    }

    protected final long getTimestamp() {
        return this.timestamp;
    }

    /**
     * The start may lie at most 15000 ms after server time; with server time 1,000,000 the start
     * must be at most 1,015,000.
     */
    protected final boolean isNotTooFarAhead(long serverTime) {
        long timestamp = this.timestamp;
        return timestamp == -100 || timestamp <= 15000 + serverTime;
    }

    /**
     * The end must be no earlier than 15000 ms before server time; with server time 1,000,000 the
     * end must be at least 985,000.
     */
    protected final boolean isStillValid(long serverTime) {
        long timestamp = this.timestamp;
        return timestamp == -100 || timestamp >= serverTime - 15000;
    }

    @Override
    public final String toString() {
        long timestamp = this.timestamp;
        return timestamp == -100 ? "FOREVER" : DateDigestUtil.formatTimestamp(timestamp);
    }
}
