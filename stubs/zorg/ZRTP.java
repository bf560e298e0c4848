/* Stand-in for zorg (the maker's ZRTP/SRTP library, not to be had), written from its callers alone: a small key
 * agreement over the RTP path in the spirit of ZRTP (RFC 6189), not its wire format. Each end sends a Hello (its
 * ZID and an ECDH P-256 public key) whose SHA-256 hash went out in the SDP (a=zrtp-hash); from both Hellos and the
 * Diffie-Hellman result each end derives the SRTP keys and salts of both directions and the SAS, then proves it
 * with a Confirm (an HMAC). The ends retransmit until the other's Confirm is checked, at most 15 seconds. */
package zorg;

import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import zorg.platform.RtpStack;
import zorg.platform.ZrtpListener;
import zorg.platform.android.AndroidPlatform;

public final class ZRTP {
    private static final byte HELLO = 1;
    private static final byte CONFIRM = 2;
    private static final byte CONFIRM_ACK = 3;
    private static final String VERSION = "1.10";
    private static final String B32 = "ybndrfg8ejkmcpqxot1uwisza345h769";

    private final AndroidPlatform platform;
    private final KeyPair keyPair;
    private final byte[] zid;
    private final byte[] hello;
    private ZrtpListener listener;
    private RtpStack rtpStack;
    private String peerHelloHash;
    private String phoneNumber;
    private byte[] peerHello;
    private byte[] peerZid;
    private byte[] s0;
    private byte[] totalHash;
    private boolean initiator;
    private boolean secure;
    private boolean confirmAcked;
    private String sas;
    private Timer timer;

    public ZRTP(AndroidPlatform platform) {
        this.platform = platform;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            keyPair = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("no ECDH P-256 here", e);
        }
        zid = ownZid(platform);
        byte[] key = keyPair.getPublic().getEncoded();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(HELLO);
        out.write(VERSION.getBytes(StandardCharsets.US_ASCII), 0, 4);
        out.write(zid, 0, 12);
        out.write(key, 0, key.length);
        hello = out.toByteArray();
    }

    /** The SHA-256 hash of this end's Hello (hex), for a=zrtp-hash. */
    public String getHelloHash() {
        return hex(sha256(hello));
    }

    /** The peer's Hello hash from its SDP: a Hello that does not match it is refused. */
    public synchronized void setPeerHelloHash(String version, String helloHash) {
        this.peerHelloHash = helloHash.toLowerCase();
    }

    /** The peer's number: trust is kept per number and ZID. */
    public synchronized void setPhoneNumber(String number) {
        this.phoneNumber = number;
    }

    public synchronized void setListener(ZrtpListener listener) {
        this.listener = listener;
    }

    public synchronized void setRtpStack(RtpStack rtpStack) {
        this.rtpStack = rtpStack;
    }

    /** Starts sending Hello (then Confirm) every 200 ms until done, for at most 15 seconds. */
    public synchronized void start() {
        rtpStack.setZrtpSequenceNumber(platform.getRandomGenerator().getBytes(1)[0] & 0x7F);
        timer = new Timer("ZRTP", true);
        final long deadline = System.currentTimeMillis() + 15000;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                tick(deadline);
            }
        }, 0, 200);
    }

    public synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /** A ZRTP message from the peer, taken out of its frame. */
    public void handleIncomingMessage(byte[] data, int offset, int length) {
        byte[] message = Arrays.copyOfRange(data, offset, offset + length);
        if (message.length == 0) {
            return;
        }
        if (message[0] == HELLO) {
            onHello(message);
        } else if (message[0] == CONFIRM) {
            onConfirm(message);
        } else if (message[0] == CONFIRM_ACK) {
            synchronized (this) {
                confirmAcked = true;
            }
        }
    }

    public synchronized boolean isSecure() {
        return secure;
    }

    /** The short authentication string both ends read out, null until the agreement is done. */
    public synchronized String getSasString() {
        return sas;
    }

    /** True when the user has checked the SAS with this peer (kept across calls). */
    public synchronized boolean isTrusted() {
        return peerZid != null && platform.getCache().getBoolean(trustKey(), false);
    }

    public synchronized void trust() {
        if (peerZid != null) {
            platform.getCache().edit().putBoolean(trustKey(), true).apply();
        }
    }

    public synchronized void untrust() {
        if (peerZid != null) {
            platform.getCache().edit().remove(trustKey()).apply();
        }
    }

    private String trustKey() {
        return "trusted:" + phoneNumber + ":" + hex(peerZid);
    }

    private void tick(long deadline) {
        String failure = null;
        byte[][] messages = {};
        synchronized (this) {
            if (timer == null) {
                return;
            }
            if (secure && confirmAcked) {
                stop();
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                stop();
                if (!secure) {
                    failure = "ZRTP key agreement timed out";
                }
            } else {
                messages = s0 == null ? new byte[][]{hello} : new byte[][]{hello, confirm(initiator)};
            }
        }
        for (byte[] message : messages) {
            rtpStack.sendZrtpPacket(message);
        }
        if (failure != null && listener != null) {
            listener.onKeyExchangeResult(failure, false);
        }
    }

    private void onHello(byte[] message) {
        String failure = null;
        synchronized (this) {
            if (peerHello != null || message.length < 18) {
                return;
            }
            if (peerHelloHash != null && !peerHelloHash.equals(hex(sha256(message)))) {
                failure = "ZRTP Hello does not match the zrtp-hash of the SDP";
            } else {
                try {
                    PublicKey peerKey = KeyFactory.getInstance("EC")
                            .generatePublic(new X509EncodedKeySpec(Arrays.copyOfRange(message, 17, message.length)));
                    KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
                    agreement.init(keyPair.getPrivate());
                    agreement.doPhase(peerKey, true);
                    byte[] dh = agreement.generateSecret();
                    peerHello = message;
                    peerZid = Arrays.copyOfRange(message, 5, 17);
                    initiator = hex(sha256(hello)).compareTo(hex(sha256(message))) > 0;
                    totalHash = sha256(concat(initiator ? hello : message, initiator ? message : hello));
                    s0 = sha256(concat(dh, initiator ? zid : peerZid, initiator ? peerZid : zid, totalHash));
                    byte[] sasBits = kdf("SAS", 4);
                    int bits = ((sasBits[0] & 0xFF) << 12) | ((sasBits[1] & 0xFF) << 4) | ((sasBits[2] & 0xF0) >> 4);
                    StringBuilder text = new StringBuilder();
                    for (int shift = 15; shift >= 0; shift -= 5) {
                        text.append(B32.charAt((bits >> shift) & 0x1F));
                    }
                    sas = text.toString();
                } catch (GeneralSecurityException | IllegalArgumentException e) {
                    failure = "ZRTP Hello unreadable: " + e.getMessage();
                }
            }
            if (failure != null) {
                stop();
            }
        }
        if (failure != null && listener != null) {
            listener.onKeyExchangeResult(failure, false);
        }
    }

    private void onConfirm(byte[] message) {
        boolean done;
        synchronized (this) {
            if (s0 == null || !MessageDigest.isEqual(message, confirm(!initiator))) {
                return;
            }
            done = !secure;
            secure = true;
        }
        rtpStack.sendZrtpPacket(new byte[]{CONFIRM_ACK});
        if (done && listener != null) {
            String own = initiator ? "Initiator" : "Responder";
            String other = initiator ? "Responder" : "Initiator";
            if (listener.setSrtpKeys(1, kdf(own + " SRTP master key", 16), kdf(own + " SRTP master salt", 14),
                    kdf(other + " SRTP master key", 16), kdf(other + " SRTP master salt", 14))) {
                listener.onKeyExchangeResult(null, true);
            } else {
                listener.onKeyExchangeResult("SRTP refused the agreed keys", false);
            }
        }
    }

    private byte[] confirm(boolean ofInitiator) {
        return concat(new byte[]{CONFIRM}, kdf(ofInitiator ? "Initiator confirm" : "Responder confirm", 32));
    }

    /** ZRTP's KDF: HMAC-SHA-256 keyed with s0 over the label and the hash of both Hellos. */
    private byte[] kdf(String label, int length) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(s0, "HmacSHA256"));
            mac.update(label.getBytes(StandardCharsets.US_ASCII));
            return Arrays.copyOf(mac.doFinal(totalHash), length);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] ownZid(AndroidPlatform platform) {
        SharedPreferences cache = platform.getCache();
        String stored = cache.getString("zid", null);
        if (stored == null) {
            stored = hex(platform.getRandomGenerator().getBytes(12));
            cache.edit().putString("zid", stored).apply();
        }
        byte[] zid = new byte[12];
        for (int i = 0; i < 12; i++) {
            zid[i] = (byte) Integer.parseInt(stored.substring(2 * i, 2 * i + 2), 16);
        }
        return zid;
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
