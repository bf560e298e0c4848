package app.crypto;

import app.crypto.keys.CipherIv;
import app.crypto.keys.PrivateKeyHolder;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.AEADBadTagException;

import org.spongycastle.crypto.engines.Salsa20Engine;
import org.spongycastle.crypto.engines.XSalsa20Engine;
import org.spongycastle.crypto.macs.Poly1305;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithIV;

// NaCl crypto_box: X25519 key agreement, HSalsa20 key derivation, XSalsa20-Poly1305; output is tag || ciphertext
public final class CipherEngine {
    private static final BigInteger P = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));
    private static final BigInteger A24 = BigInteger.valueOf(121665);
    private final byte[] key;

    public CipherEngine(CipherIv publicKey, PrivateKeyHolder privateKey) {
        this(publicKey.getBytes(), privateKey.getBytes());
    }

    public CipherEngine(byte[] publicKey, byte[] privateKey) {
        if (publicKey.length != 32 || privateKey.length != 32) {
            throw new IllegalArgumentException("Curve25519 keys are 32 bytes");
        }
        this.key = hsalsa20(x25519(privateKey, publicKey), new byte[16]);
    }

    public byte[] encrypt(byte[] nonce, byte[] plain) {
        byte[] stream = xsalsa20(nonce, new byte[32 + plain.length]);
        byte[] out = new byte[16 + plain.length];
        for (int i = 0; i < plain.length; i++) {
            out[16 + i] = (byte) (plain[i] ^ stream[32 + i]);
        }
        poly1305(stream, out, 16, plain.length, out);
        return out;
    }

    public byte[] decrypt(byte[] nonce, byte[] boxed) throws GeneralSecurityException {
        if (boxed.length < 16) {
            throw new AEADBadTagException("Message too short");
        }
        int length = boxed.length - 16;
        byte[] stream = xsalsa20(nonce, new byte[32 + length]);
        byte[] tag = new byte[16];
        poly1305(stream, boxed, 16, length, tag);
        byte[] given = new byte[16];
        System.arraycopy(boxed, 0, given, 0, 16);
        if (!MessageDigest.isEqual(tag, given)) {
            throw new AEADBadTagException("Message forged or damaged");
        }
        byte[] plain = new byte[length];
        for (int i = 0; i < length; i++) {
            plain[i] = (byte) (boxed[16 + i] ^ stream[32 + i]);
        }
        return plain;
    }

    private byte[] xsalsa20(byte[] nonce, byte[] zeros) {
        if (nonce.length != 24) {
            throw new IllegalArgumentException("The nonce is 24 bytes");
        }
        XSalsa20Engine engine = new XSalsa20Engine();
        engine.init(true, new ParametersWithIV(new KeyParameter(key), nonce));
        byte[] stream = new byte[zeros.length];
        engine.processBytes(zeros, 0, zeros.length, stream, 0);
        return stream;
    }

    private static void poly1305(byte[] stream, byte[] data, int offset, int length, byte[] tag) {
        Poly1305 mac = new Poly1305();
        byte[] macKey = new byte[32];
        System.arraycopy(stream, 0, macKey, 0, 32);
        mac.init(new KeyParameter(macKey));
        mac.update(data, offset, length);
        mac.doFinal(tag, 0);
    }

    private static byte[] hsalsa20(byte[] k, byte[] n) {
        int[] in = new int[16];
        in[0] = 0x61707865;
        in[5] = 0x3320646e;
        in[10] = 0x79622d32;
        in[15] = 0x6b206574;
        for (int i = 0; i < 4; i++) {
            in[1 + i] = le32(k, 4 * i);
            in[11 + i] = le32(k, 16 + 4 * i);
            in[6 + i] = le32(n, 4 * i);
        }
        int[] x = new int[16];
        Salsa20Engine.salsaCore(20, in, x);
        int[] pick = {0, 5, 10, 15, 6, 7, 8, 9};
        byte[] out = new byte[32];
        for (int i = 0; i < 8; i++) {
            int w = x[pick[i]] - in[pick[i]];
            for (int b = 0; b < 4; b++) {
                out[4 * i + b] = (byte) (w >>> (8 * b));
            }
        }
        return out;
    }

    private static int le32(byte[] b, int o) {
        return (b[o] & 0xff) | (b[o + 1] & 0xff) << 8 | (b[o + 2] & 0xff) << 16 | (b[o + 3] & 0xff) << 24;
    }

    private static byte[] x25519(byte[] scalar, byte[] u) {
        byte[] k = scalar.clone();
        k[0] &= (byte) 248;
        k[31] &= 127;
        k[31] |= 64;
        byte[] uc = u.clone();
        uc[31] &= 127;
        BigInteger x1 = littleEndian(uc).mod(P);
        BigInteger x2 = BigInteger.ONE, z2 = BigInteger.ZERO, x3 = x1, z3 = BigInteger.ONE;
        int swap = 0;
        for (int t = 254; t >= 0; t--) {
            int kt = (k[t >>> 3] >>> (t & 7)) & 1;
            if ((swap ^ kt) == 1) {
                BigInteger s = x2; x2 = x3; x3 = s;
                s = z2; z2 = z3; z3 = s;
            }
            swap = kt;
            BigInteger a = x2.add(z2), aa = a.multiply(a).mod(P);
            BigInteger b = x2.subtract(z2), bb = b.multiply(b).mod(P);
            BigInteger e = aa.subtract(bb);
            BigInteger da = x3.subtract(z3).multiply(a).mod(P);
            BigInteger cb = x3.add(z3).multiply(b).mod(P);
            x3 = da.add(cb).pow(2).mod(P);
            z3 = x1.multiply(da.subtract(cb).pow(2)).mod(P);
            x2 = aa.multiply(bb).mod(P);
            z2 = e.multiply(aa.add(A24.multiply(e))).mod(P);
        }
        if (swap == 1) {
            x2 = x3;
            z2 = z3;
        }
        BigInteger r = x2.multiply(z2.modPow(P.subtract(BigInteger.valueOf(2)), P)).mod(P);
        byte[] be = r.toByteArray();
        byte[] out = new byte[32];
        for (int i = 0; i < 32 && i < be.length; i++) {
            out[i] = be[be.length - 1 - i];
        }
        return out;
    }

    private static BigInteger littleEndian(byte[] b) {
        byte[] be = new byte[b.length + 1];
        for (int i = 0; i < b.length; i++) {
            be[b.length - i] = b[i];
        }
        return new BigInteger(be);
    }
}
