/* Stand-in for the SIP stack (MjSip-style, not served): reads an RFC 1123 date ("Sat, 13 Nov 2010 23:29:00 GMT"). */
package parser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class RfcDateReader {
    private final String text;

    public RfcDateReader(String text) {
        this.text = text.trim();
    }

    public Date read() {
        try {
            return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not an RFC 1123 date: " + text, e);
        }
    }
}
