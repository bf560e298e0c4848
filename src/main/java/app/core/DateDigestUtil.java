/*
 * Static helpers for an MD5 digest and for formatting and parsing "yyyy-MM-dd HH:mm:ss"
 * timestamps, using US locale and the default time zone.
 */
package app.core;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateDigestUtil {

    public static byte[] md5(byte[] bytes) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(bytes);
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this wrap into an unchecked exception is
            // not expected to fire.
            throw new RuntimeException(e);
        }
    }

    private static final SimpleDateFormat DATE_FORMAT =
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * Takes epoch milliseconds. The text follows the device's zone, so the same value formats
     * differently in different zones.
     */
    public static String formatTimestamp(long timestamp) {
        return DATE_FORMAT.format(timestamp);
    }

    public static Date parseTimestamp(String date) throws ParseException {
        return DATE_FORMAT.parse(date);
    }
}
