package app.sdpcrypto;

import java.security.SecureRandom;

import app.sdp.AttributeField;
import app.sdp.CryptoAttribute;
import app.sdp.KeyParameter;
import app.sdp.MediaDescription;
import app.sdp.SdpMessage;
import app.srtp.CryptoData;
import app.srtp.SrtpKey;

/**
 * SDES (RFC 4568): makes this end's key, finds the other end's offer, answers it.
 */
public final class CryptoNegotiator {
    private static final SecureRandom RANDOM = new SecureRandom();

    private CryptoNegotiator() {
    }

    /** A new random master key and salt for the suite (AES_CM_128_*: 16-byte key, AES_256_CM_*: 32). */
    public static CryptoData createCryptoData(String suite) {
        int keyLength = keyLength(suite);
        byte[] material = new byte[keyLength + 14];
        RANDOM.nextBytes(material);
        CryptoData data = new CryptoData(suite);
        data.addKey(SrtpKey.create(keyLength, material));
        return data;
    }

    /** The media's first a=crypto of that suite with a key, null when there is none. */
    public static CryptoAttribute findCryptoAttribute(MediaDescription media, String suite) {
        if (media == null) {
            return null;
        }
        for (AttributeField attribute : media.getAttributes()) {
            if (attribute instanceof CryptoAttribute && ((CryptoAttribute) attribute).getSuite().equals(suite)
                    && !((CryptoAttribute) attribute).getKeys().isEmpty()) {
                return (CryptoAttribute) attribute;
            }
        }
        return null;
    }

    /** Answers the remote offer: takes its key of our suite into data, and puts our key, under the offer's tag,
     * in our own description. Null when the offer has no key of that suite. */
    public static SdpMessage buildAnswerSdp(SdpMessage own, MediaDescription remote, CryptoData data) {
        CryptoAttribute offer = findCryptoAttribute(remote, data.getSuite());
        if (offer == null || own.getMedia() == null) {
            return null;
        }
        KeyParameter remoteKey = offer.getKeys().firstElement();
        data.addKey(SrtpKey.create(keyLength(data.getSuite()), remoteKey.getKey()));
        own.getMedia().addCryptoAttribute(new CryptoAttribute(offer.getTag() + " " + data));
        return own;
    }

    private static int keyLength(String suite) {
        return suite.startsWith("AES_256") ? 32 : 16;
    }
}
