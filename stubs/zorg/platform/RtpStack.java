/* Stand-in for zorg (the maker's ZRTP/SRTP library, not to be had), written from its callers: the RTP sender ZRTP
 * sends its messages through. */
package zorg.platform;

public interface RtpStack {
    /** Send ZRTP messages wrapped in RTP headers only. */
    void sendWrappedOnly();

    /** Send ZRTP messages both plain and wrapped in RTP headers. */
    void sendWrappedAndPlain();

    void sendZrtpPacket(byte[] message);

    void setZrtpSequenceNumber(int sequenceNumber);
}
