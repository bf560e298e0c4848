package app.crypto.keys;

public final class PrivateKeyHolder {
    private final byte[] bytes;

    public PrivateKeyHolder(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public byte[] getBytes() {
        return bytes.clone();
    }
}
