/* Stand-in for the SIP stack (MjSip-style, not served): answers a received request. The provider keeps the answer
 * and sends it again to each retransmission of the request (RFC 3261 17.2). */
package transaction;

import message.SipMessage;
import provider.SipProvider;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ServerTransaction {
    private final SipProvider provider;
    private final SipMessage response;

    /** The listener is not told anything: no request answered this way waits for an ACK. */
    public ServerTransaction(SipProvider provider, SipMessage response, SipTransactionListener listener) {
        this.provider = provider;
        this.response = response;
    }

    public void respond() {
        try {
            provider.sendResponse(response);
        } catch (IOException e) {
            Logger.getLogger("sip").log(Level.INFO, "sending " + response.getStatusLine() + " failed", e);
        }
    }
}
