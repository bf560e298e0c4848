/* Stand-in for the SIP stack (MjSip-style, not served): the CSeq header ("12 REGISTER"), which the callers
 * name SipRequestLine. */
package header;

public final class SipRequestLine extends Header {
    private long number;
    private final String method;

    public SipRequestLine(long number, String method) {
        super("CSeq", null);
        this.number = number;
        this.method = method;
    }

    public static SipRequestLine parse(String value) {
        String[] parts = value.trim().split("\\s+");
        return new SipRequestLine(Long.parseLong(parts[0]), parts[1]);
    }

    /** The next sequence number, for a new request of the same kind. */
    public void increment() {
        number++;
    }

    public long getNumber() {
        return number;
    }

    public String getMethod() {
        return method;
    }

    @Override
    public String getValue() {
        return number + " " + method;
    }
}
