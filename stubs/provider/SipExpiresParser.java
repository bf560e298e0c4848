/* Stand-in for the SIP stack (MjSip-style, not served): an expiry given as seconds or as a date. */
package provider;

import java.util.Date;

public final class SipExpiresParser {
    private final Date date;

    public SipExpiresParser(Date date) {
        this.date = date;
    }

    public SipExpiresParser(String seconds) {
        this.date = new Date(System.currentTimeMillis() + 1000L * Integer.parseInt(seconds.trim()));
    }

    public Date toDate() {
        return date;
    }

    public int getSeconds() {
        return (int) Math.max(0, Math.round((date.getTime() - System.currentTimeMillis()) / 1000.0));
    }
}
