/* Stand-in for the SIP stack (MjSip-style, not served): a call, with or without credentials for the digest
 * challenges its INVITE may get (the realm comes with the challenge). */
package session;

import provider.SipProvider;

public final class Call extends CallSession {
    public Call(SipProvider provider, CallListener listener) {
        super(provider, null, null, listener);
    }

    public Call(SipProvider provider, String user, String realm, String password, CallListener listener) {
        super(provider, user, password, listener);
    }
}
