package app.crypto.keys;

public final class CipherIv {
    private final byte[] bytes;

    public CipherIv(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public byte[] getBytes() {
        return bytes.clone();
    }
}
