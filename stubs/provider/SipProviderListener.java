/* Stand-in for the SIP stack (MjSip-style, not served): told when a TCP/TLS connection is lost or cannot be made. */
package provider;

public interface SipProviderListener {
    void onConnectionTerminated2(Exception exception);
}
