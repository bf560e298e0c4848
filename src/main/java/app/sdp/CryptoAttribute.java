package app.sdp;

import java.util.Vector;

/**
 * An SDES key offer or answer (RFC 4568): "a=crypto:tag suite key-params [session-params]".
 */
public final class CryptoAttribute extends AttributeField {
    public CryptoAttribute(String value) {
        super("crypto", value);
    }

    public String getTag() {
        return getValue().trim().split("\\s+")[0];
    }

    public String getSuite() {
        String[] parts = getValue().trim().split("\\s+");
        return parts.length > 1 ? parts[1] : "";
    }

    /** The keys of the key-params field (several are separated by ';'). */
    public Vector<KeyParameter> getKeys() {
        Vector<KeyParameter> keys = new Vector<>();
        String[] parts = getValue().trim().split("\\s+");
        if (parts.length > 2) {
            for (String key : parts[2].split(";")) {
                if (key.startsWith("inline:")) {
                    keys.add(new KeyParameter(key));
                }
            }
        }
        return keys;
    }
}
