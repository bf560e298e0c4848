package app.srtp;

import android.util.Base64;

import java.util.Vector;

/**
 * The SDES keying of a call: the suite and the master keys, this end's first (it sends with it), the
 * other end's second.
 */
public final class CryptoData {
    private final String suite;
    private final Vector<SrtpKey> masterKeys = new Vector<>();

    public CryptoData() {
        this(null);
    }

    public CryptoData(String suite) {
        this.suite = suite;
    }

    public String getSuite() {
        return suite;
    }

    /** Adds a key unless it is already there. */
    public void addKey(SrtpKey key) {
        if (!masterKeys.contains(key)) {
            masterKeys.add(key);
        }
    }

    public Vector<SrtpKey> getMasterKeys() {
        return masterKeys;
    }

    /** "suite inline:base64(key||salt)" of this end's key: the a=crypto value after its tag. */
    @Override
    public String toString() {
        return suite + " inline:" + (masterKeys.isEmpty() ? ""
                : Base64.encodeToString(masterKeys.firstElement().getMaterial(), Base64.NO_WRAP));
    }
}
