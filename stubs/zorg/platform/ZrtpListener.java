/* Stand-in for zorg (the maker's ZRTP/SRTP library, not to be had), written from its callers: what the ZRTP key
 * agreement reports. */
package zorg.platform;

public interface ZrtpListener {
    /** The agreed SRTP master keys and salts; true when SRTP took them. */
    boolean setSrtpKeys(int rtpSequence, byte[] txKey, byte[] txSalt, byte[] rxKey, byte[] rxSalt);

    /** The end of the key agreement: success, or a failure with its reason. */
    void onKeyExchangeResult(String message, boolean success);

    /** 1: denial of service suspected, 2: the peer's cached secret does not match. */
    void onSecurityWarning(int code, String description);
}
