/* Stand-in for the SIP stack (MjSip-style, not served): an Allow header (the methods this agent takes). */
package header;

public final class AllowHeader extends Header {
    public AllowHeader(String methods) {
        super("Allow", methods);
    }
}
