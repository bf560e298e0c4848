package keys;

// An SRTP master key and salt negotiated in signalling (SDES); index 0 of a call's list sends, index 1 receives.
public final class MasterKeySpec {
    private final byte[] key;
    private final byte[] salt;

    public MasterKeySpec(byte[] key, byte[] salt) {
        this.key = key;
        this.salt = salt;
    }

    public byte[] getKey() {
        return key;
    }

    public byte[] getSalt() {
        return salt;
    }
}
