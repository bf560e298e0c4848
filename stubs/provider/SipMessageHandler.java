/* Stand-in for the SIP stack (MjSip-style, not served): receives the requests no call or transaction takes,
 * and every response. */
package provider;

import message.SipMessage;

public interface SipMessageHandler {
    void onReceivedMessage(SipProvider provider, SipMessage message);
}
