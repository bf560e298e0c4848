package testing;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32C;

import io.kvh.media.amr.AmrEncoder;
import zorg.SRTP;
import zorg.ZRTP;
import zorg.platform.RtpPacket;
import zorg.platform.RtpStack;
import zorg.platform.ZrtpListener;
import zorg.platform.android.AndroidPlatform;

/**
 * The media end of the {@link SipPeer}: a UDP port on 127.0.0.1 for RTP, its SDP, and (for a ZRTP call) a ZRTP
 * engine that agrees keys with the app over plain ZRTP frames (0x10, sequence, "ZRTP", SSRC, message, CRC-32C);
 * with those keys it sends a tone as SRTP AMR frames.
 */
public final class MediaPeer implements Closeable, RtpStack, ZrtpListener {
    public final DatagramSocket socket;
    /** RTP packets from the app other than ZRTP frames. */
    public final AtomicInteger mediaPackets = new AtomicInteger();
    public volatile boolean secure;
    private final ZRTP zrtp = new ZRTP(AndroidPlatform.getInstance());
    private final SRTP srtp = new SRTP(AndroidPlatform.getInstance());
    private volatile InetSocketAddress app;
    private int sequence;
    private int rtpSequence;

    public MediaPeer() throws SocketException {
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::receive, "MediaPeer");
        thread.setDaemon(true);
        thread.start();
    }

    /** The peer's SDP: AMR on its port, RTP/AVP with its zrtp-hash, or RTP/SAVP with the given a=crypto line. */
    public String sdp(String crypto) {
        return "v=0\r\no=200 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
                + "m=audio " + socket.getLocalPort() + (crypto == null ? " RTP/AVP" : " RTP/SAVP") + " 114\r\n"
                + "a=rtpmap:114 AMR/8000\r\na=fmtp:114 octet-align=1\r\na=ptime:20\r\n"
                + (crypto == null ? "a=zrtp-hash:1.10 " + zrtp.getHelloHash() : "a=crypto:" + crypto) + "\r\n";
    }

    /** Takes the app's media address (and its zrtp-hash) from the app's SDP. */
    public void setAppSdp(String sdp) {
        Matcher port = Pattern.compile("m=audio (\\d+)").matcher(sdp);
        Matcher address = Pattern.compile("c=IN IP4 (\\S+)").matcher(sdp);
        if (!port.find() || !address.find()) {
            throw new AssertionError("no media in the app's SDP:\n" + sdp);
        }
        app = new InetSocketAddress(address.group(1), Integer.parseInt(port.group(1)));
        Matcher hash = Pattern.compile("a=zrtp-hash:(\\S+) (\\S+)").matcher(sdp);
        if (hash.find()) {
            zrtp.setPeerHelloHash(hash.group(1), hash.group(2));
        }
    }

    /** Starts the ZRTP key agreement with the app. */
    public void startZrtp() {
        zrtp.setListener(this);
        zrtp.setRtpStack(this);
        zrtp.start();
    }

    public String getSas() {
        return zrtp.getSasString();
    }

    @Override
    public void close() {
        zrtp.stop();
        socket.close();
    }

    @Override
    public void sendZrtpPacket(byte[] message) {
        byte[] frame = new byte[message.length + 16];
        frame[0] = 0x10;
        frame[2] = (byte) (sequence >> 8);
        frame[3] = (byte) sequence++;
        System.arraycopy("ZRTP".getBytes(), 0, frame, 4, 4);
        System.arraycopy(message, 0, frame, 12, message.length);
        CRC32C crc = new CRC32C();
        crc.update(frame, 0, frame.length - 4);
        int sum = (int) crc.getValue();
        for (int i = 0; i < 4; i++) {
            frame[frame.length - 4 + i] = (byte) (sum >> (24 - 8 * i));
        }
        try {
            socket.send(new DatagramPacket(frame, frame.length, app));
        } catch (IOException e) {
            // the app's end is gone
        }
    }

    @Override
    public void sendWrappedOnly() {
    }

    @Override
    public void sendWrappedAndPlain() {
    }

    @Override
    public void setZrtpSequenceNumber(int sequenceNumber) {
        sequence = sequenceNumber;
    }

    @Override
    public boolean setSrtpKeys(int rtpSequence, byte[] txKey, byte[] txSalt, byte[] rxKey, byte[] rxSalt) {
        return srtp.setTxMasterKey(txKey) && srtp.setTxMasterSalt(txSalt) && srtp.setRxMasterKey(rxKey)
                && srtp.setRxMasterSalt(rxSalt) && srtp.startNewSession() == 0;
    }

    /** Sends a 400 Hz tone to the app in real time, one SRTP packet of one AMR 12.2 frame (mode 7) each 20 ms. */
    public void sendTone(int frames) throws InterruptedException {
        short[] samples = new short[160];
        byte[] amr = new byte[32];
        for (int f = 0; f < frames; f++, rtpSequence++) {
            for (int i = 0; i < 160; i++) {
                samples[i] = (short) (8000 * Math.sin(2 * Math.PI * 400 * (rtpSequence * 160 + i) / 8000.0));
            }
            AmrEncoder.encode(7, samples, amr);
            byte[] buffer = new byte[12 + 2 + 31 + 4];
            buffer[0] = (byte) 0x80;
            buffer[1] = 114;
            buffer[2] = (byte) (rtpSequence >> 8);
            buffer[3] = (byte) rtpSequence;
            int timestamp = rtpSequence * 160;
            for (int i = 0; i < 4; i++) {
                buffer[4 + i] = (byte) (timestamp >> (24 - 8 * i));
            }
            buffer[8] = 0x20;
            buffer[12] = (byte) 0xF0; // no mode request
            System.arraycopy(amr, 0, buffer, 13, 32); // the frame's table of contents entry, then its data
            int[] payload = {33};
            srtp.protect(new RtpPacket() {
                @Override
                public byte[] getBuffer() {
                    return buffer;
                }

                @Override
                public int getHeaderLength() {
                    return 12;
                }

                @Override
                public int getPayloadLength() {
                    return payload[0];
                }

                @Override
                public void setPayloadLength(int payloadLength) {
                    payload[0] = payloadLength;
                }
            });
            try {
                socket.send(new DatagramPacket(buffer, buffer.length, app));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            Thread.sleep(20);
        }
    }

    @Override
    public void onKeyExchangeResult(String message, boolean success) {
        secure = success;
    }

    @Override
    public void onSecurityWarning(int code, String description) {
    }

    private void receive() {
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                return;
            }
            int n = packet.getLength();
            if (n > 16 && (buffer[0] & 0xF0) == 0x10 && new String(buffer, 4, 4).equals("ZRTP")) {
                zrtp.handleIncomingMessage(buffer, 12, n - 16);
            } else if (n > 12 && new String(buffer, n - 6, 4).equals("ZRTP")) {
                continue;
            } else {
                mediaPackets.incrementAndGet();
            }
        }
    }
}
