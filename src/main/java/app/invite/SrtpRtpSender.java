/*
 * Builds and sends the outgoing packets of a call over a UdpSocket. sendFrame wraps audio in a
 * 12-byte RTP header, protects it with the shared SRTP context and sends it, while sendZrtpPacket
 * builds ZRTP data frames and sends them plain, RTP-wrapped or both. Audio and ZRTP keep separate
 * counters: rtpSequence and timestamp advance per audio frame, sequenceNumber per ZRTP frame. The
 * marker flag links them, since ZRTP frames wrapped after the first audio frame borrow the audio
 * sequence and timestamp. setUdpSocket must be called before anything is sent.
 */
package app.invite;

import core.Environment2;
import app.log.Log2;

import util.ByteFieldUtil;

import java.util.Random;

import zorg.SRTP;
import zorg.platform.RtpPacket;
import zorg.platform.RtpStack;

public final class SrtpRtpSender implements RtpStack {
    /* Statistics */
    private long packetCount;
    /**
     * Milliseconds spent in srtp.protect, summed and averaged per packet by printStats.
     */
    private long protectDelayTotal;
    /**
     * Sum of audio packet lengths before protection.
     */
    private long dataTotal;

    /**
     * Random value from 0 to 21474835, written into audio packets and ZRTP frames alike.
     */
    private final int ssrc;
    private final SRTP srtp;
    /**
     * ZRTP frame counter, set by setZrtpSequenceNumber and raised after each sendZrtpPacket; only
     * its low 16 bits go on the wire.
     */
    private int sequenceNumber;
    /**
     * Audio sequence; starts at 1, is reset by setRtpSequence when keys load, and rises by one per
     * sendFrame.
     */
    private int rtpSequence;
    /**
     * Random start below 21474836; sendFrame adds 160 per counted frame, e.g. frameCount 2 adds
     * 320.
     */
    private int timestamp;
    /** 0: plain ZRTP frames only, 1: plain and RTP-wrapped frames, 2: RTP-wrapped frames only */
    private int mode;
    /** Set once an audio frame has been sent */
    private boolean marker;
    private UdpSocket udpSocket;
    private final RtpHeaderPacket packet = new RtpHeaderPacket();

    public SrtpRtpSender(SRTP srtp)
    {
        this.srtp = srtp;

        rtpSequence = 1;
        timestamp = (new Random()).nextInt(21474836);


        ssrc = (new Random().nextInt(21474836));

        packetCount = 0;
        protectDelayTotal = 0;
        dataTotal = 0;
        // Until sendWrappedAndPlain or sendWrappedOnly is called, only plain ZRTP frames are sent.
        mode = 0;
        marker = false;
    }

    @Override
    public final void sendWrappedOnly() {
        mode = 2;
    }

    @Override
    public final void sendWrappedAndPlain() {
        mode = 1;
    }

    @Override
    public final void sendZrtpPacket(byte[] zrtpData) {
        // Send user DATAFRAME
        final byte DATAFORMAT = 0x10;
        final int DATAFRAME_HEADER_BYTE_COUNT = 12;
        final int DATAFRAME_CHECKSUM_BYTE_COUNT = 4;

        // The frame is header, data and checksum, e.g. 20 data bytes give 12 + 20 + 4 = 36 bytes.
        byte[] zrtp = new byte[DATAFRAME_HEADER_BYTE_COUNT + zrtpData.length + DATAFRAME_CHECKSUM_BYTE_COUNT];
        zrtp[0] = DATAFORMAT;
        zrtp[1] = 0; // Dataframe index
        zrtp[2] = (byte) (sequenceNumber >> 8 & 0xFF);
        zrtp[3] = (byte) (sequenceNumber & 0xFF);
        zrtp[4] = (byte) 'Z'; // ZRTP synchronization signal
        zrtp[5] = (byte) 'R';
        zrtp[6] = (byte) 'T';
        zrtp[7] = (byte) 'P';
        zrtp[8] = (byte) (ssrc >> 24 & 0xFF); // SSRC
        zrtp[9] = (byte) (ssrc >> 16 & 0xFF);
        zrtp[10] = (byte) (ssrc >> 8 & 0xFF);
        zrtp[11] = (byte) (ssrc & 0xFF);
        System.arraycopy(zrtpData, 0, zrtp, DATAFRAME_HEADER_BYTE_COUNT, zrtpData.length);

        // Add checksum - computed over all bytes before the checksum field
        int checksumOffset = zrtp.length - DATAFRAME_CHECKSUM_BYTE_COUNT;
        int checksum = Environment2.computeChecksum(checksumOffset, zrtp);
        // The checksum is stored big-endian in the last four bytes.
        zrtp[checksumOffset] = (byte) (checksum >> 24 & 0xFF);
        zrtp[checksumOffset + 1] = (byte) (checksum >> 16 & 0xFF);
        zrtp[checksumOffset + 2] = (byte) (checksum >> 8 & 0xFF);
        zrtp[checksumOffset + 3] = (byte) (checksum & 0xFF);

        if(mode != 0) {
            // RTP header for ZRTP
            int payloadType;
            int headerSequence;
            int headerTimestamp;
            // Before any audio frame the wrapped header carries sequence 65535, timestamp -1 (all
            // bytes 0xFF) and payload type 0; afterwards it uses type 114, the current audio
            // sequence and the timestamp plus one, advancing neither.
            if(marker) {
                payloadType = 114;
                headerSequence = rtpSequence;
                headerTimestamp = timestamp + 1;
            } else {
                headerSequence = 65535;
                headerTimestamp = -1;
                payloadType = 0;
            }

            // Six bytes longer than the plain frame because the 'ZRTP' signal and the 2-byte frame
            // sequence move to the end, e.g. a 36-byte frame becomes 42 bytes with the signal at
            // 36 to 39 and the sequence at 40 and 41.
            byte[] zrtp_rtp = new byte[zrtp.length + 6];

            zrtp_rtp[0] = (byte) 0x80;  // All version 2
            zrtp_rtp[1] = (byte) payloadType;
            zrtp_rtp[2] = (byte) (headerSequence >> 8 & 0xFF);
            zrtp_rtp[3] = (byte) (headerSequence & 0xFF);
            zrtp_rtp[4] = (byte) (headerTimestamp >> 24 & 0xFF);
            zrtp_rtp[5] = (byte) (headerTimestamp >> 16 & 0xFF);
            zrtp_rtp[6] = (byte) (headerTimestamp >> 8 & 0xFF);
            zrtp_rtp[7] = (byte) (headerTimestamp & 0xFF);
            // SSRC, data and checksum follow the RTP header
            System.arraycopy(zrtp, 8, zrtp_rtp, 8, zrtp.length - 8);
            // Then the 'ZRTP' signal and the frame sequence number
            System.arraycopy(zrtp, 4, zrtp_rtp, zrtp.length, 4);
            System.arraycopy(zrtp, 2, zrtp_rtp, zrtp.length + 4, 2);

            // In mode 1 the wrapped copy goes out before the plain one.
            udpSocket.send(zrtp_rtp.length, zrtp_rtp);
        }

        if(mode != 2)
            udpSocket.send(zrtp.length, zrtp);

        // Raised once per call, however many copies were sent.
        sequenceNumber++;
    }

    /** Print debug information */
    public final void printStats() {
        // Averages use integer division and are logged only after at least one packet; the count
        // and delay sum then start again from zero.
        if(packetCount > 0)
            Log2.logAt(Log2.debugLevel, "--!Average SRTP.protect delay: " + protectDelayTotal/packetCount + ", av data: " + dataTotal/packetCount);
        packetCount = 0;
        protectDelayTotal = 0;
    }

    public final void sendFrame(int audioDataLength, byte[] audioData, int frameCount)
    {
        packetCount++;

        // 12 header bytes plus the audio; four spare bytes beyond that are allocated but not
        // counted in length.
        int requiredSize = audioDataLength + 12;

        byte[] packetBuffer = new byte[requiredSize + 4];

        packet.buffer = packetBuffer;
        packet.length = requiredSize;

        if ((packet.length >= 12))
        {
            // Keeps only the top bit of byte 1 and sets payload type 114; the buffer is new, so
            // the byte becomes 114.
            packet.buffer[1] &= (byte) 0x80;
            packet.buffer[1] = (byte) (packet.buffer[1] | (byte) 114);
        }

        if (packet.length >= 12)
        {
            // buffer[0] is still zero here, so the CSRC count is 0 and the payload starts at byte
            // 12.
            int pos = packet.getHeaderLength();
            System.arraycopy(audioData, 0, packet.buffer, pos, audioDataLength);
            packet.length = pos + audioDataLength;
        }

        if ((packet.length >= 12))
        {
            // Clears the top two bits and sets 0x80, giving RTP version 2 in byte 0.
            int val = packet.buffer[0];
            packet.buffer[0] = (byte) (val & 0x3F);
            packet.buffer[0] = (byte) (packet.buffer[0] | 0x80);
        }

        if ((packet.length >= 12))
        {
            // Sequence, SSRC and timestamp use the same ByteFieldUtil arguments as
            // RtpHeaderPacket's e(), f() and getTimestamp() readers.
            ByteFieldUtil.writeField(rtpSequence, 2, packet.buffer, 4);
        }
        if ((packet.length >= 12))
        {
            ByteFieldUtil.writeField(ssrc, 8, packet.buffer, 12);
        }

        if ((packet.length >= 12))
        {
            ByteFieldUtil.writeField(timestamp, 4, packet.buffer, 8);
        }

        long startTime = System.currentTimeMillis();

        // protect may return null, in which case nothing is sent for this frame.
        RtpPacket protectedPacket = srtp.protect(packet);

        protectDelayTotal += System.currentTimeMillis() - startTime;
        dataTotal += packet.length;

        if(protectedPacket != null)
        {
            RtpHeaderPacket protectedPacketHeader =  (RtpHeaderPacket) protectedPacket;

            byte[] protect = protectedPacketHeader.buffer;
            int protect_length = protectedPacketHeader.length;
            Log2.logAt(Log2.debugLevel, "--RtpSender.send() sending packet seq #" + rtpSequence + " time:" + timestamp + " packet_len:" + protect_length);
            udpSocket.send(protect_length, protect);
        }
        else
        {
            Log2.logAt(Log2.warningLevel, "--RtpSender.send(), srtp.protect failed, seq #" +rtpSequence);
        }

        // Sequence and timestamp advance and marker is set even when protection failed, so later
        // wrapped ZRTP frames use the audio numbering.
        rtpSequence++;
        timestamp += 160 * frameCount;

        marker = true;
    }

    /**
     * Called by ProtocolManager.setSrtpKeys with the key sequence once keys are loaded.
     */
    public final void setRtpSequence(int i) {
        rtpSequence = i;
    }

    /**
     * Must be set before either send method runs; ProtocolManager.start does so right after
     * starting the socket.
     */
    public final void setUdpSocket(UdpSocket udpSocket)
    {
        this.udpSocket = udpSocket;
    }
    @Override
    public final void setZrtpSequenceNumber(int sequenceNumber)
    {
        this.sequenceNumber = sequenceNumber;
    }
}
