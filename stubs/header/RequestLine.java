/* Stand-in for the SIP stack (MjSip-style, not served): the first line of a request ("INVITE sips:100@host SIP/2.0"). */
package header;

import address.SipURL;

public final class RequestLine {
    private final String method;
    private final SipURL address;

    public RequestLine(String method, SipURL address) {
        this.method = method;
        this.address = address;
    }

    public String getMethod() {
        return method;
    }

    public SipURL getAddress() {
        return address;
    }

    @Override
    public String toString() {
        return method + " " + address + " SIP/2.0";
    }
}
