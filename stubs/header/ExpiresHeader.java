/* Stand-in for the SIP stack (MjSip-style, not served): an Expires header. */
package header;

public final class ExpiresHeader extends Header {
    public ExpiresHeader(int seconds) {
        super("Expires", Integer.toString(seconds));
    }

    public ExpiresHeader(String seconds) {
        super("Expires", seconds);
    }
}
