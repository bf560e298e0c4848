/* Stand-in for the SIP stack (MjSip-style, not served): a 3xx answer to an INVITE and the contacts it redirects to. */
package redirect;

import message.SipMessage;

public final class ProgressListener {
    private final SipMessage response;

    public ProgressListener(SipMessage response) {
        this.response = response;
    }

    @Override
    public String toString() {
        return response.getStatusLine() + " -> " + response.getHeader("Contact");
    }
}
