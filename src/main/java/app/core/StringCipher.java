/*
 * Wraps AesDecryptor to encrypt and decrypt strings with one key shared by every method, carrying
 * the IV as a 16-character text prefix. Encryption returns the IV followed by the ciphertext.
 * Decryption splits off the first 16 characters as the IV, passes the rest to AesDecryptor, and
 * returns "" for input of 16 characters or fewer. The two encrypt variants differ only in where
 * the IV comes from: generateIv(16) or a constant string. decryptWithIvPrefix and
 * decryptWithIvPrefixB behave the same, while decryptWithIvPrefix2 calls decryptAlternate instead.
 */
package app.core;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import app.context.AppPreferences;

public final class StringCipher {

    /**
     * Assigned once during class loading and used by every method.
     */
    private static final String key;
    public static final int mode = 0;

    static {
        // The config result is discarded, but any exception thrown here fails class loading.
        AppPreferences.getInstance().getSettingsManager().getConfig();

        key = "SECRET_KEY_PLACEHOLDER";
    }

    // the first 16 characters of the input carry the IV
    public static String decryptWithIvPrefix(
        String cipherText)
        throws NoSuchPaddingException, NoSuchAlgorithmException,
        IllegalBlockSizeException, BadPaddingException,
        InvalidAlgorithmParameterException, InvalidKeyException,
        UnsupportedEncodingException {

        String _iv;
        String _cipherText;
        String decodedString;
        AesDecryptor decryptor = new AesDecryptor();
        // The test is strictly greater than 16, so exactly 16 characters means an IV with no
        // ciphertext and yields "". Example: 40 characters give an IV of characters 0 to 15 plus
        // 24 characters of ciphertext.
        if (cipherText.length() > 16) {
            _iv = cipherText.substring(0, 16);
            _cipherText = cipherText.substring(16);
            decodedString = decryptor.decrypt(_cipherText, key, _iv);
        } else {
            decodedString = "";
        }

        return decodedString;
    }

    public static String decryptWithIvPrefix2(
        String cipherText)
        throws NoSuchPaddingException, NoSuchAlgorithmException,
        IllegalBlockSizeException, BadPaddingException,
        InvalidAlgorithmParameterException, InvalidKeyException,
        UnsupportedEncodingException {

        String _iv;
        String _cipherText;
        String decodedString;
        AesDecryptor decryptor = new AesDecryptor();
        // Same split as decryptWithIvPrefix; only the AesDecryptor method differs.
        if (cipherText.length() > 16) {
            _iv = cipherText.substring(0, 16);
            _cipherText = cipherText.substring(16);
            decodedString = decryptor.decryptAlternate(_cipherText, key, _iv);
        } else {
            decodedString = "";
        }

        return decodedString;
    }

    public static String encryptWithRandomIv(
        String plainText)
        throws NoSuchPaddingException, NoSuchAlgorithmException,
        UnsupportedEncodingException, IllegalBlockSizeException,
        BadPaddingException, InvalidAlgorithmParameterException,
        InvalidKeyException {

        AesDecryptor decryptor = new AesDecryptor();

        // The IV is prepended as-is, so the decrypt methods read it back as the first 16
        // characters, provided generateIv(16) returns 16 characters.
        String iv = AesDecryptor.generateIv(16);
        String encrypted = decryptor.encrypt(plainText, key, iv);
        return iv.concat(encrypted);
    }

    public static String decryptWithIvPrefixB(
        String cipherText)
        throws NoSuchPaddingException, NoSuchAlgorithmException,
        IllegalBlockSizeException, BadPaddingException,
        InvalidAlgorithmParameterException, InvalidKeyException,
        UnsupportedEncodingException {

        String _iv;
        String _cipherText;
        String decodedString;

        AesDecryptor decryptor = new AesDecryptor();
        // Same split and call as decryptWithIvPrefix.
        if (cipherText.length() > 16) {
            _iv = cipherText.substring(0, 16);
            _cipherText = cipherText.substring(16);
            decodedString = decryptor.decrypt(_cipherText, key, _iv);
        } else {
            decodedString = "";
        }

        return decodedString;

    }

    public static String encryptWithFixedIv(
        String plainText)
        throws NoSuchPaddingException, NoSuchAlgorithmException,
        UnsupportedEncodingException, IllegalBlockSizeException,
        BadPaddingException, InvalidAlgorithmParameterException,
        InvalidKeyException {

        AesDecryptor decryptor = new AesDecryptor();

        // The prefix is the same on every call. Any decrypt method here still works because each
        // takes the IV from the text.
        String iv = "f25c5eb76be16c0d";
        String encrypted = decryptor.encrypt(plainText, key, iv);
        return iv.concat(encrypted);

    }
}
