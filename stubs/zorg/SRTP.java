/* Stand-in for zorg (the maker's ZRTP/SRTP library, not to be had), written from its callers: SRTP (RFC 3711,
 * with RFC 6188 for 256-bit keys) protecting RTP packets in place, AES counter mode and a 32-bit HMAC-SHA1 tag.
 * Session keys come from the master key and salt of each direction (key derivation rate 0). */
package zorg;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import zorg.platform.RtpPacket;
import zorg.platform.android.AndroidPlatform;

public final class SRTP {
    private static final int TAG_LENGTH = 4;

    private byte[] txKey;
    private byte[] txSalt;
    private byte[] rxKey;
    private byte[] rxSalt;
    private Context tx;
    private Context rx;

    /** The platform gives SRTP nothing it needs: the JDK's ciphers do the work. */
    public SRTP(AndroidPlatform platform) {
    }

    public boolean setTxMasterKey(byte[] key) {
        txKey = validKey(key);
        return txKey != null;
    }

    public boolean setTxMasterSalt(byte[] salt) {
        txSalt = validSalt(salt);
        return txSalt != null;
    }

    public boolean setRxMasterKey(byte[] key) {
        rxKey = validKey(key);
        return rxKey != null;
    }

    public boolean setRxMasterSalt(byte[] salt) {
        rxSalt = validSalt(salt);
        return rxSalt != null;
    }

    /** Derives the session keys of both directions: 0 on success, -1 when a master key or salt is missing. */
    public synchronized int startNewSession() {
        if (txKey == null || txSalt == null || rxKey == null || rxSalt == null) {
            return -1;
        }
        try {
            tx = new Context(txKey, txSalt);
            rx = new Context(rxKey, rxSalt);
            return 0;
        } catch (GeneralSecurityException e) {
            return -1;
        }
    }

    public synchronized void endSession() {
        tx = null;
        rx = null;
        txKey = txSalt = rxKey = rxSalt = null;
    }

    /** Encrypts the payload and appends the tag (the buffer must hold 4 more bytes); null without a session. */
    public synchronized RtpPacket protect(RtpPacket packet) {
        if (tx == null || packet.getBuffer().length < packet.getHeaderLength() + packet.getPayloadLength() + TAG_LENGTH) {
            return null;
        }
        byte[] buffer = packet.getBuffer();
        int seq = sequence(buffer);
        if (tx.started && seq < tx.lastSeq && tx.lastSeq - seq > 0x8000) {
            tx.roc++;
        }
        tx.started = true;
        tx.lastSeq = seq;
        try {
            int length = packet.getHeaderLength() + packet.getPayloadLength();
            tx.crypt(buffer, packet.getHeaderLength(), length, tx.roc, seq);
            System.arraycopy(tx.tag(buffer, length, tx.roc), 0, buffer, length, TAG_LENGTH);
            packet.setPayloadLength(packet.getPayloadLength() + TAG_LENGTH);
            return packet;
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /** Checks the tag and decrypts the payload; null without a session or when the tag is wrong. */
    public synchronized RtpPacket unprotect(RtpPacket packet) {
        if (rx == null || packet.getPayloadLength() < TAG_LENGTH) {
            return null;
        }
        byte[] buffer = packet.getBuffer();
        int seq = sequence(buffer);
        long roc = rx.roc;
        if (rx.started) {
            if (rx.lastSeq < 0x8000) {
                roc = seq - rx.lastSeq > 0x8000 ? rx.roc - 1 : rx.roc;
            } else {
                roc = rx.lastSeq - 0x8000 > seq ? rx.roc + 1 : rx.roc;
            }
        }
        int length = packet.getHeaderLength() + packet.getPayloadLength() - TAG_LENGTH;
        try {
            byte[] tag = Arrays.copyOfRange(buffer, length, length + TAG_LENGTH);
            if (roc < 0 || !MessageDigest.isEqual(tag, rx.tag(buffer, length, roc))) {
                return null;
            }
            rx.crypt(buffer, packet.getHeaderLength(), length, roc, seq);
        } catch (GeneralSecurityException e) {
            return null;
        }
        if (!rx.started || roc > rx.roc || (roc == rx.roc && seq > rx.lastSeq)) {
            rx.roc = roc;
            rx.lastSeq = seq;
            rx.started = true;
        }
        packet.setPayloadLength(packet.getPayloadLength() - TAG_LENGTH);
        return packet;
    }

    private static int sequence(byte[] buffer) {
        return ((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF);
    }

    private static byte[] validKey(byte[] key) {
        return key != null && (key.length == 16 || key.length == 32) ? key.clone() : null;
    }

    private static byte[] validSalt(byte[] salt) {
        return salt != null && salt.length == 14 ? salt.clone() : null;
    }

    /** One direction: its session keys and rollover counter. */
    private static final class Context {
        final SecretKeySpec cipherKey;
        final byte[] salt;
        final Mac mac;
        long roc;
        int lastSeq;
        boolean started;

        Context(byte[] masterKey, byte[] masterSalt) throws GeneralSecurityException {
            cipherKey = new SecretKeySpec(derive(masterKey, masterSalt, 0, masterKey.length), "AES");
            salt = derive(masterKey, masterSalt, 2, 14);
            mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(derive(masterKey, masterSalt, 1, 20), "HmacSHA1"));
        }

        /** RFC 3711 4.3.1: AES-CM keyed with the master key, IV = (salt XOR label<<48) * 2^16. */
        private static byte[] derive(byte[] masterKey, byte[] masterSalt, int label, int length)
                throws GeneralSecurityException {
            byte[] iv = new byte[16];
            System.arraycopy(masterSalt, 0, iv, 0, 14);
            iv[7] ^= (byte) label;
            Cipher aes = Cipher.getInstance("AES/CTR/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(masterKey, "AES"), new IvParameterSpec(iv));
            return aes.doFinal(new byte[length]);
        }

        /** AES-CM over the payload, IV = salt*2^16 XOR SSRC*2^64 XOR index*2^16. */
        void crypt(byte[] buffer, int offset, int end, long roc, int seq) throws GeneralSecurityException {
            byte[] iv = new byte[16];
            System.arraycopy(salt, 0, iv, 0, 14);
            for (int i = 0; i < 4; i++) {
                iv[4 + i] ^= buffer[8 + i];
            }
            long index = (roc << 16) | seq;
            for (int i = 0; i < 6; i++) {
                iv[13 - i] ^= (byte) (index >>> (8 * i));
            }
            Cipher aes = Cipher.getInstance("AES/CTR/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, cipherKey, new IvParameterSpec(iv));
            aes.doFinal(buffer, offset, end - offset, buffer, offset);
        }

        /** HMAC-SHA1 over the packet and the rollover counter, cut to 32 bits. */
        byte[] tag(byte[] buffer, int length, long roc) {
            mac.update(buffer, 0, length);
            mac.update(new byte[]{(byte) (roc >>> 24), (byte) (roc >>> 16), (byte) (roc >>> 8), (byte) roc});
            return Arrays.copyOf(mac.doFinal(), TAG_LENGTH);
        }
    }
}
