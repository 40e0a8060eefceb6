/*
 * Encrypts and decrypts text with AES in CBC mode, using the key and IV strings from AppConstants
 * as UTF-8 bytes. The ciphertext is carried as URL-safe Base64 without padding or line breaks, so
 * it can sit in a query string, as DownloadTask's pa value does. One shared instance serves all
 * callers.
 */
package unnamed;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding 加解密，密文为URL安全的Base64（无填充、不换行）
 */
public class AesCrypto {

    private static final int BASE64_FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
    private static AesCrypto instance;

    public static synchronized AesCrypto getInstance() {
        if (instance == null) {
            instance = new AesCrypto();
        }
        return instance;
    }

    private Cipher cipher(int mode) throws GeneralSecurityException {
        // A new Cipher per call means no Cipher state is shared between callers on different
        // threads. init throws unless the key is 16, 24 or 32 bytes long and the IV is 16 bytes.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode,
                new SecretKeySpec(AppConstants.secretKey.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(AppConstants.secretIv.getBytes(StandardCharsets.UTF_8)));
        return cipher;
    }

    public String encrypt(String text) throws GeneralSecurityException {
        byte[] raw = cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(raw, BASE64_FLAGS);
    }

    public String decrypt(String text) throws GeneralSecurityException {
        // Decoding uses the same flags as encrypt. Bad Base64 or bad padding ends in an exception.
        byte[] raw = Base64.decode(text, BASE64_FLAGS);
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(raw), StandardCharsets.UTF_8);
    }
}
