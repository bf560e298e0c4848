package app.invite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.call2.CallHandler;
import app.context.AppPreferences;
import audio.AudioManager2;
import zorg.SRTP;
import zorg.ZRTP;
import zorg.platform.ZrtpListener;
import zorg.platform.android.AndroidPlatform;

/** A call's media session: keys agreed by ZRTP over the call's UDP socket, audio sent as SRTP. */
@RunWith(RobolectricTestRunner.class)
public class MediaSessionTest {

    @Test
    public void aZrtpCallAgreesTheSasWithThePeerOverUdp() throws Exception {
        AppPreferences.getInstance().put(3, "SipAccountSettings.mAudioFormat");
        int phonePort = PortFinder.getSafeUdpPort2(0);
        int peerPort = PortFinder.getSafeUdpPort2(0);
        ZRTP phoneZrtp = new ZRTP(AndroidPlatform.getInstance());
        ZRTP peerZrtp = new ZRTP(AndroidPlatform.getInstance());
        phoneZrtp.setPeerHelloHash("1.10", peerZrtp.getHelloHash());
        peerZrtp.setPeerHelloHash("1.10", phoneZrtp.getHelloHash());
        ProtocolManager phone = new ProtocolManager(CallHandler.getInstance());
        phone.setSocketParameters(peerPort, phonePort, "127.0.0.1");
        Peer peer = new Peer(peerZrtp, phonePort, peerPort);

        phone.start(new AudioManager2(CallHandler.getInstance()), phoneZrtp);
        peerZrtp.start();

        assertEquals("ok", peer.result.poll(10, TimeUnit.SECONDS));
        for (int i = 0; i < 100 && !phoneZrtp.isSecure(); i++) {
            Thread.sleep(50);
        }
        assertTrue(phoneZrtp.isSecure());
        assertEquals(peerZrtp.getSasString(), phoneZrtp.getSasString());
        phone.stop();
        peerZrtp.stop();
        peer.socket.close();
    }

    @Test
    public void anAudioFrameGoesOutAsSrtpThatThePeerDecrypts() throws Exception {
        AppPreferences.getInstance().put(1, "SipAccountSettings.mAudioFormat");
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            peer.setSoTimeout(5000);
            ProtocolManager phone = new ProtocolManager(CallHandler.getInstance());
            phone.setSocketParameters(peer.getLocalPort(), PortFinder.getSafeUdpPort2(0), "127.0.0.1");
            phone.start(new AudioManager2(CallHandler.getInstance()), null);
            byte[] audio = "twelve bytes of AMR".getBytes("US-ASCII");
            phone.getRtpStack().sendFrame(audio.length, audio, 1);

            DatagramPacket datagram = new DatagramPacket(new byte[2048], 2048);
            peer.receive(datagram);
            byte[] bytes = Arrays.copyOf(datagram.getData(), datagram.getLength());
            assertEquals(0x80, bytes[0] & 0xC0);
            assertEquals(114, bytes[1] & 0x7F);
            assertTrue(!Arrays.equals(audio, Arrays.copyOfRange(bytes, 12, 12 + audio.length)));

            RtpHeaderPacket packet = new RtpHeaderPacket();
            packet.buffer = bytes;
            packet.length = bytes.length;
            assertTrue(fixedKeys().unprotect(packet) != null);
            assertArrayEquals(audio, Arrays.copyOfRange(packet.buffer, 12, packet.length));
            phone.stop();
        }
    }

    // the keys a call uses when neither ZRTP nor keys from signalling are set up
    private static SRTP fixedKeys() {
        byte[] key = new byte[32];
        byte[] salt = new byte[14];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) (64 + i);
        }
        for (int i = 0; i < salt.length; i++) {
            salt[i] = (byte) (96 + i);
        }
        SRTP srtp = new SRTP(AndroidPlatform.getInstance());
        srtp.setRxMasterKey(key);
        srtp.setRxMasterSalt(salt);
        srtp.setTxMasterKey(key);
        srtp.setTxMasterSalt(salt);
        srtp.startNewSession();
        return srtp;
    }

    /** The far end: its own ZRTP over a media socket, sending its frames wrapped in an RTP header. */
    private static final class Peer implements ZrtpListener {
        final BlockingQueue<String> result = new LinkedBlockingQueue<>();
        final UdpSocket socket;

        Peer(ZRTP zrtp, int remotePort, int localPort) throws Exception {
            SRTP srtp = new SRTP(AndroidPlatform.getInstance());
            SrtpRtpSender sender = new SrtpRtpSender(srtp);
            socket = new UdpSocket(null, "127.0.0.1", remotePort, localPort);
            ProgressTracker tracker = new ProgressTracker(null, null, srtp, zrtp);
            socket.setReceiver(tracker);
            tracker.start();
            socket.start();
            sender.setUdpSocket(socket);
            sender.sendWrappedOnly();
            zrtp.setListener(this);
            zrtp.setRtpStack(sender);
        }

        @Override
        public boolean setSrtpKeys(int rtpSequence, byte[] txKey, byte[] txSalt, byte[] rxKey, byte[] rxSalt) {
            return true;
        }

        @Override
        public void onKeyExchangeResult(String message, boolean success) {
            result.add(success ? "ok" : "failed " + message);
        }

        @Override
        public void onSecurityWarning(int code, String description) {
        }
    }
}
