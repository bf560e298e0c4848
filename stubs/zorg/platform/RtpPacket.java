/* Stand-in for zorg (the maker's ZRTP/SRTP library, not to be had), written from its callers: an RTP packet in a
 * buffer, as SRTP protects and unprotects it in place. */
package zorg.platform;

public interface RtpPacket {
    byte[] getBuffer();

    int getHeaderLength();

    int getPayloadLength();

    void setPayloadLength(int payloadLength);
}
