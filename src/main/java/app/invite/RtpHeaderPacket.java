package app.invite;

import util.ByteFieldUtil;

import zorg.platform.RtpPacket;

/**
 * Mutable packet over a shared buffer. length counts the valid bytes, and below 12 bytes every
 * field reader returns 0, except getHeaderLength, which returns length.
 */
public final class RtpHeaderPacket implements RtpPacket
{
  int length;
  byte[] buffer = null;

  public final int getHeaderLength()
  {
    // Make sure buffer is at least 12 bytes
    if(length >= 12)
    {
      // read the multi-byte number
      int cc = 0;
      if(length >= 12)
        cc = buffer[0] & 0x0F;
      return 12 + (cc*4);
    }

    return length;
  }

  public final int getPayloadLength()
  {
    // Make sure buffer is at least 12 bytes
    if(length >= 12)
    {
      return length - getHeaderLength();
    }

    return 0;
  }

  public final int e()
  {
    // Make sure buffer is at least 12 bytes
    if(length >= 12)
    {
      // read the multi-byte number
      return ByteFieldUtil.readField(2, buffer, 4);
    }

    return 0;
  }

  public final int f()
  {
    // Make sure buffer is at least 12 bytes
    if(length >= 12)
    {
      // read the multi-byte number
      return ByteFieldUtil.readField(8, buffer, 12);
    }

    return 0;
  }

  public final int getTimestamp()
  {
    // Make sure buffer is at least 12 bytes
    if(length >= 12)
    {
      // read the multi-byte number
      return ByteFieldUtil.readField(4, buffer, 8);
    }

    return 0;
  }

  public final int b()
  {
    return length;
  }

  public final byte[] getBuffer()
  {
    return buffer;
  }

  public final void setPayloadLength(int payloadLength)
  {
    // The header length is read from buffer[0], so the first byte must be set before this.
    length = getHeaderLength() + payloadLength;
  }
}
