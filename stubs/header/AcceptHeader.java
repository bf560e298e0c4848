/* Stand-in for the SIP stack (MjSip-style, not served): an Accept header for session descriptions. */
package header;

public final class AcceptHeader extends Header {
    public AcceptHeader() {
        super("Accept", "application/sdp");
    }
}
