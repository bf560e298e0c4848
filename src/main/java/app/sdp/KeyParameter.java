package app.sdp;

import android.util.Base64;

/**
 * One key of an a=crypto line (RFC 4568): "inline:base64(key||salt)[|lifetime][|MKI:length]".
 */
public final class KeyParameter {
    private final String text;

    public KeyParameter(String text) {
        this.text = text.trim();
    }

    /** The master key and salt, one after the other. */
    public byte[] getKey() {
        String inline = text.startsWith("inline:") ? text.substring(7) : text;
        return Base64.decode(inline.split("\\|")[0], Base64.NO_WRAP);
    }

    @Override
    public String toString() {
        return text;
    }
}
