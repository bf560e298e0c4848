/* Stand-in for the SIP stack (MjSip-style, not served): a WWW-Authenticate or Proxy-Authenticate challenge. */
package header;

public final class ChallengeHeader extends AuthorizationHeader {
    public ChallengeHeader(String name, String value) {
        super(name, value);
    }

    /** True for a Proxy-Authenticate challenge, answered with Proxy-Authorization. */
    public boolean isProxy() {
        return getName().equalsIgnoreCase("Proxy-Authenticate");
    }
}
