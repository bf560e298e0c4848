package app.invite;

import app.call2.CallHandler;
import app.log.Log2;
import core.Environment2;
import jitter.JitterBuffer;
import util.ByteFieldUtil;
import zorg.SRTP;
import zorg.ZRTP;

// The receive path of a call's media socket: ZRTP frames (plain or wrapped in an RTP header) go to ZRTP,
// RTP audio is SRTP-unprotected into the jitter buffer once the keys are set.
public final class ProgressTracker {
    private static final int RTP_HEADER = 12;
    private static final int CHECKSUM = 4;
    private static final int WRAP_TRAILER = 6;

    private final CallHandler callHandler;
    private final JitterBuffer jitterBuffer;
    private final SRTP srtp;
    private final ZRTP zrtp;
    private volatile boolean running;
    private volatile boolean keysReady;
    private volatile boolean keyExchangeActive;

    public ProgressTracker(CallHandler callHandler, JitterBuffer jitterBuffer, SRTP srtp, ZRTP zrtp) {
        this.callHandler = callHandler;
        this.jitterBuffer = jitterBuffer;
        this.srtp = srtp;
        this.zrtp = zrtp;
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    // a resumed call goes on with the keys it agreed (ZRTP does not run again): nothing here starts over
    public void reset() {
    }

    public void onKeysReady() {
        keysReady = true;
    }

    public void setKeyExchangeActive(boolean active) {
        keyExchangeActive = active;
    }

    void onPacketReceived(byte[] data, int length) {
        if (!running || length < RTP_HEADER) {
            return;
        }
        if ((data[0] & 0xF0) == 0x10 && isCookie(data, 4)) {
            if (zrtp != null && Environment2.computeChecksum(length - CHECKSUM, data) == ByteFieldUtil.readField(length - CHECKSUM, data, length)) {
                zrtp.handleIncomingMessage(data, RTP_HEADER, length - RTP_HEADER - CHECKSUM);
            }
        } else if (length >= RTP_HEADER + CHECKSUM + WRAP_TRAILER && isCookie(data, length - WRAP_TRAILER)) {
            receiveWrappedZrtp(data, length);
        } else if (keysReady) {
            RtpHeaderPacket packet = new RtpHeaderPacket();
            packet.buffer = data;
            packet.length = length;
            if (srtp.unprotect(packet) != null) {
                jitterBuffer.putPacket(packet);
            } else if (!keyExchangeActive) {
                Log2.logAt(Log2.debugLevel, "--RTP packet dropped: SRTP unprotect failed");
            }
        }
    }

    // An RTP-wrapped ZRTP frame carries 'ZRTP' and the frame sequence at its end: rebuild the plain frame to check it.
    private void receiveWrappedZrtp(byte[] data, int length) {
        if (zrtp == null) {
            return;
        }
        int frameLength = length - WRAP_TRAILER;
        byte[] frame = new byte[frameLength];
        frame[0] = 0x10;
        frame[2] = data[length - 2];
        frame[3] = data[length - 1];
        System.arraycopy(data, length - WRAP_TRAILER, frame, 4, 4);
        System.arraycopy(data, 8, frame, 8, frameLength - 8);
        if (Environment2.computeChecksum(frameLength - CHECKSUM, frame) == ByteFieldUtil.readField(frameLength - CHECKSUM, frame, frameLength)) {
            zrtp.handleIncomingMessage(frame, RTP_HEADER, frameLength - RTP_HEADER - CHECKSUM);
        }
    }

    private static boolean isCookie(byte[] data, int offset) {
        return data[offset] == 'Z' && data[offset + 1] == 'R' && data[offset + 2] == 'T' && data[offset + 3] == 'P';
    }
}
