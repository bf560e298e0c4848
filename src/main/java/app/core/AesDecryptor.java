package app.core;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5 with text keys: the key's UTF-8 bytes fill a 32-byte AES-256 key (cut or zero-padded),
 * the IV's a 16-byte IV. Text comes and goes as Base64 (URL-safe in the alternate form).
 */
public final class AesDecryptor {

    private static final String CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final SecureRandom random = new SecureRandom();

    private static byte[] fit(String text, int size) throws UnsupportedEncodingException {
        byte[] out = new byte[size];
        byte[] bytes = text.getBytes("UTF-8");
        System.arraycopy(bytes, 0, out, 0, Math.min(size, bytes.length));
        return out;
    }

    private static byte[] run(int mode, String key, String iv, byte[] data)
        throws NoSuchPaddingException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException,
        InvalidAlgorithmParameterException, InvalidKeyException, UnsupportedEncodingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(fit(key, 32), "AES"), new IvParameterSpec(fit(iv, 16)));
        return cipher.doFinal(data);
    }

    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    public static String generateIv(int length) {
        return randomString(length);
    }

    public String encrypt(String plainText, String key, String iv)
        throws NoSuchPaddingException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException,
        InvalidAlgorithmParameterException, InvalidKeyException, UnsupportedEncodingException {
        return Base64.encodeToString(run(Cipher.ENCRYPT_MODE, key, iv, plainText.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    public String decrypt(String cipherText, String key, String iv)
        throws NoSuchPaddingException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException,
        InvalidAlgorithmParameterException, InvalidKeyException, UnsupportedEncodingException {
        return new String(run(Cipher.DECRYPT_MODE, key, iv, Base64.decode(cipherText, Base64.DEFAULT)), "UTF-8");
    }

    public String decryptAlternate(String cipherText, String key, String iv)
        throws NoSuchPaddingException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException,
        InvalidAlgorithmParameterException, InvalidKeyException, UnsupportedEncodingException {
        return new String(run(Cipher.DECRYPT_MODE, key, iv, Base64.decode(cipherText, Base64.URL_SAFE)), "UTF-8");
    }

    public byte[] encrypt(String key, String iv, byte[] data) throws GeneralSecurityException, UnsupportedEncodingException {
        return run(Cipher.ENCRYPT_MODE, key, iv, data);
    }

    public byte[] decrypt(String iv, String key, byte[] data) throws GeneralSecurityException, UnsupportedEncodingException {
        return run(Cipher.DECRYPT_MODE, key, iv, data);
    }
}
