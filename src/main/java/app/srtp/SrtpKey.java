package app.srtp;

import java.util.Arrays;

/**
 * An SRTP master key and its 112-bit master salt.
 */
public final class SrtpKey {
    private final byte[] key;
    private final byte[] salt;

    private SrtpKey(byte[] key, byte[] salt) {
        this.key = key;
        this.salt = salt;
    }

    /** Splits SDES key material (key||salt) for a key of keyLength bytes (16 or 32). */
    public static SrtpKey create(int keyLength, byte[] material) {
        if (material.length < keyLength + 14) {
            throw new IllegalArgumentException("SRTP key material of " + material.length + " bytes");
        }
        return new SrtpKey(Arrays.copyOf(material, keyLength), Arrays.copyOfRange(material, keyLength, keyLength + 14));
    }

    public byte[] getKey() {
        return key.clone();
    }

    public byte[] getSalt() {
        return salt.clone();
    }

    /** The key and salt one after the other, as SDES carries them. */
    byte[] getMaterial() {
        byte[] material = Arrays.copyOf(key, key.length + salt.length);
        System.arraycopy(salt, 0, material, key.length, salt.length);
        return material;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SrtpKey && Arrays.equals(key, ((SrtpKey) o).key) && Arrays.equals(salt, ((SrtpKey) o).salt);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(key);
    }
}
