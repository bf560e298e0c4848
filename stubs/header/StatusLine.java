/* Stand-in for the SIP stack (MjSip-style, not served): the first line of a response ("SIP/2.0 200 OK"). */
package header;

public final class StatusLine {
    private final int code;
    private final String reason;

    public StatusLine(int code, String reason) {
        this.code = code;
        this.reason = reason;
    }

    public int getCode() {
        return code;
    }

    public String getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return "SIP/2.0 " + code + " " + reason;
    }
}
