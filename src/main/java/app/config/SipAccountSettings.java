/*
 * Reads and writes SIP account values kept in AppPreferences, with defaults that depend on whether
 * the app runs as a demo. When both encryption parameters are set, the password is stored as
 * hex-encoded ciphertext made with the CryptoManager key. getPassword() decrypts it and keeps the
 * result in a per-instance cache, which setPassword() clears. Most accessors are static and read
 * preferences on every call. The constructor touches each setting once on first launch.
 */
package app.config;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.logging.Level;

import org.apache.commons.ssl.util.Hex;

import app.context.AppPreferences;
import app.crash.SipSettingsHelper;
import app.log.Log2;
import app.info.AppInfo;
import app.info.DemoAppInfo;
import pin.CryptoManager;
import pin.CryptoUtils;
import pin.KeyException;
import pin.ProtocolException;

public final class SipAccountSettings {

    private static final int DEFAULT_OBFUSCATION_KEY = 9;

    /**
     * Holds the decrypted password, or the stored value as is when no encryption parameters are
     * set. Null means the next getPassword() call reads preferences again.
     */
    private String cachedPassword = null;

    /**
     * Read once when the class loads, and used by getAudioFormat() when no format is stored.
     */
    private static final int defaultAudioFormat = AppInfo.getInstance().getDefaultAudioFormat();


    public SipAccountSettings() {
        // The values read here are discarded. Any GeneralSecurityException from getPassword() is
        // ignored, so construction does not fail on an unreadable password.
        if (AppPreferences.getInstance().getSettingsManager().isFirstLaunch()) {
            // read each setting once
            AppPreferences.getInstance().getInt(DEFAULT_OBFUSCATION_KEY, "SipAccountSettings.mObfuscationKey");
            try {
                getPassword();
            } catch(GeneralSecurityException gse) {
                // ignored
            }
            AppPreferences.getInstance().getString("SipAccountSettings.mProxyIp", "");
            getProxyPort();
            AppPreferences.getInstance().getInt(2, "SipAccountSettings.mProxyProtocol");
            getRealm();
            AppPreferences.getInstance().getInt(0, "SipAccountSettings.mRtpLocalPort");
            AppPreferences.getInstance().getInt(4000, "SipAccountSettings.mSipLocalPort");
            AppPreferences.getInstance().getInt(2, "SipAccountSettings.mSipProtocol");
            getSipServerIp();
            getSipServerPort();
            AppPreferences.getInstance().getBoolean("SipAccountSettings.mUseObfuscation", true);
            AppPreferences.getInstance().getBoolean("SipAccountSettings.mUseProxy", false);
            getUserName();
            AppPreferences.getInstance().getBoolean("SipAccountSettings.mZrtpMasquerading", false);
            getAudioFormat();
            getVirtualPhoneNumber();
        }
    }

    public static String getSipUri() {
        // user@server
        return getUserName() + "@" + getSipServerIp();
    }

    /**
     * Without both encryption parameters, the input is returned unchanged. Otherwise its UTF-8
     * bytes are encrypted with the CryptoManager key and hex-encoded.
     */
    private static String encrypt(String in)
            throws UnsupportedEncodingException, KeyException, ProtocolException {
        if (!hasEncryptionParams()) {
            return in;
        }
        byte[] bytes = CryptoUtils.encrypt(in.getBytes("UTF-8"), CryptoManager.getInstance().getKey());
        return Hex.encode(bytes);
    }

    public final void setPassword(String password) throws UnsupportedEncodingException, KeyException, ProtocolException {
        // When the migrated flag is set, the value is stored exactly as passed in. Otherwise it
        // goes through encrypt(), which stores it unchanged if the encryption parameters are
        // missing.
        if (AppPreferences.getInstance().getBoolean("ApplicationSettings.sipPasswordMigrated", false)) {
            AppPreferences.getInstance().put(password, "SipAccountSettings.mEncryptedPassword");
        } else {
            AppPreferences.getInstance().put(encrypt(password), "SipAccountSettings.mEncryptedPassword");
        }
        // Clearing the cache makes the next getPassword() call decode the newly stored value
        // instead of returning the old one.
        cachedPassword = null; // Reset cache
    }

    public final String getPassword() throws GeneralSecurityException {
        // The sentinel means no password is stored. The method then returns "samplepassword" in
        // the demo and "" otherwise, and leaves the cache untouched.
        String s = AppPreferences.getInstance().getString("SipAccountSettings.mEncryptedPassword", "DEFAULT_INVALID_PASSWORD");
        if(s.equals("DEFAULT_INVALID_PASSWORD")) {
            try {
                return AppInfo.getInstance().isDemo() ? "samplepassword" : "";
            } catch (Exception e) {
                Log2.logError("Unable to encrypt default password", e);
            }
        }

        try {
            // Decoding is used here only as a format check. A non-hex value with encryption
            // parameters set is decoded as MIME Base64 and written back as hex, and if that also
            // fails a GeneralSecurityException is thrown. Without the parameters, a non-hex value
            // is kept as is.
            Hex.decode(s);
        } catch(Exception hdex) {
            if (hasEncryptionParams()) {
                try {
                    s = Hex.encode(Base64.getMimeDecoder().decode(s)); // Upgrade from Base64 to hex
                    AppPreferences.getInstance().put(s, "SipAccountSettings.mEncryptedPassword");
                    cachedPassword = null;
                    Log2.logAt(Level.WARNING, "Sip password stored in Base64");
                } catch (IllegalArgumentException e) {
                    throw new GeneralSecurityException(hdex);
                }
            }
        }

        // Once the cache is filled, later calls return it without reading preferences, even if the
        // stored value changes by some route other than setPassword(). Any decoding or decryption
        // failure becomes a GeneralSecurityException and leaves the cache null.
        if(cachedPassword == null) {
            if (hasEncryptionParams()) {
                try {
                    byte[] encrypted = Hex.decode(s);
                    byte[] bytes = CryptoUtils.decrypt(encrypted, CryptoManager.getInstance().getKey());
                    s = new String(bytes, "UTF-8");
                } catch (Exception e) {
                    throw new GeneralSecurityException("Error while encrypt sip password - return a CORRUPTED password", e);
                }
            }
            cachedPassword = s;
        }
        return cachedPassword;
    }


    public static String getUserName() {
        return AppPreferences.getInstance().getString("SipAccountSettings.mUserName", AppInfo.getInstance().isDemo() ? "default" : "");
    }

    public static String getRealm() {
        // In the demo, the fixed realm is written back and returned, and any stored realm is
        // ignored. Otherwise the default is "*".
        if (AppInfo.getInstance().isDemo()) {
            AppPreferences.getInstance().put("sip.demo.example", "SipAccountSettings.mRealm");
            return "sip.demo.example";
        } else {
            return AppPreferences.getInstance().getString("SipAccountSettings.mRealm", "*");
        }
    }

    public static String getVirtualPhoneNumber() {
        return AppPreferences.getInstance().getString("SipAccountSettings.virtualPhoneNumber", "");
    }

    public final boolean isConfigured() {

        try {
            if (AppInfo.getInstance().isDemo()) {
                // default values check
                if (getUserName().equals("default") && getPassword().equals("samplepassword")) {
                    return false;
                }
            }
            // A configured account needs a non-blank user, password and server address, and a port
            // other than 0. An unreadable password makes the method return false.
            return !(SipSettingsHelper.isBlank(getUserName())
                    || SipSettingsHelper.isBlank(getPassword())
                    || SipSettingsHelper.isBlank(getSipServerIp())
                    || getSipServerPort() == 0);
        } catch (GeneralSecurityException gsCauseEx) {
            return false;
        }
    }

    public static int getProxyPort() {
        return AppPreferences.getInstance().getInt(AppInfo.getInstance().isDemo() ? 5228 : 0, "SipAccountSettings.mProxyPort");
    }

    public static String getSipServerIp() {
        String defaultDemoServer = "";
        // The demo server default applies only when the app is a demo and AppInfo is a DemoAppInfo
        // instance. All other cases default to "".
        if (AppInfo.getInstance().isDemo() && AppInfo.getInstance() instanceof DemoAppInfo) {
            defaultDemoServer = "sip.demo.example";
        }

        return AppPreferences.getInstance().getString("SipAccountSettings.mSipServerIp", defaultDemoServer);
    }

    public static int getSipServerPort() {
        return AppPreferences.getInstance().getInt(AppInfo.getInstance().isDemo() ? 5228 : 0, "SipAccountSettings.mSipServerPort");
    }

    private static boolean hasEncryptionParams() {
        String param1 = AppPreferences.getInstance().getString("ApplicationSettings.param1", "");
        String param2 = AppPreferences.getInstance().getString("ApplicationSettings.param2", "");
        // Encryption applies only when both parameters are non-blank.
        return !SipSettingsHelper.isBlank(param1) && !SipSettingsHelper.isBlank(param2);
    }

    public static boolean isAudioFormatOne() {
        return getAudioFormat() == 1;
    }

    public static boolean isAudioFormatTwo() {
        return getAudioFormat() == 2;
    }

    public static boolean isAudioFormatThree() {
        return getAudioFormat() == 3;
    }

    /**
     * Applies the same test as isAudioFormatThree().
     */
    public static boolean isUsingAudioFormatThree() {
        return getAudioFormat() == 3;
    }

    public static void setAudioFormatTwo() {
        AppPreferences.getInstance().put(2, "SipAccountSettings.mAudioFormat");
    }

    public static void setAudioFormatThree() {
        AppPreferences.getInstance().put(3, "SipAccountSettings.mAudioFormat");
    }

    private static int getAudioFormat() {
        int audioFormatTmp = AppPreferences.getInstance().getInt(defaultAudioFormat, "SipAccountSettings.mAudioFormat");

        // Stored values above 3 are clamped and written back; for example, 5 becomes 3. Values
        // below 1 are returned unchanged.
        if (audioFormatTmp > 3) {
            audioFormatTmp = 3;
            AppPreferences.getInstance().put(audioFormatTmp, "SipAccountSettings.mAudioFormat");
        }

        return audioFormatTmp;
    }


    public static void setSipServerPort(int port) {
        AppPreferences.getInstance().put(port, "SipAccountSettings.mSipServerPort");
    }

    /**
     * Writes the same values that the getters fall back to. The password goes through
     * setPassword(), so it is stored encrypted or as is under the same rules. An exception from
     * setPassword() leaves the values written before it in place.
     */
    public final void resetToDefaults() throws UnsupportedEncodingException, KeyException, ProtocolException, GeneralSecurityException {
        if (AppInfo.getInstance().isDemo()) {
            AppPreferences.getInstance().put(5228, "SipAccountSettings.mProxyPort");
            setSipServerPort(5228);
            AppPreferences.getInstance().put("default", "SipAccountSettings.mUserName");
            setPassword("samplepassword");
            AppPreferences.getInstance().put(AppInfo.getInstance() instanceof DemoAppInfo ? "sip.demo.example" : "", "SipAccountSettings.mSipServerIp");
            AppPreferences.getInstance().put("sip.demo.example", "SipAccountSettings.mRealm");
        } else {
            AppPreferences.getInstance().put(0, "SipAccountSettings.mProxyPort");
            setSipServerPort(0);
            AppPreferences.getInstance().put("", "SipAccountSettings.mUserName");
            AppPreferences.getInstance().put("", "SipAccountSettings.mSipServerIp");
            AppPreferences.getInstance().put("*", "SipAccountSettings.mRealm");

            setPassword("");
        }
    }
}
