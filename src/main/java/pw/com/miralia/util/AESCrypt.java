package pw.com.miralia.util;

import android.util.Base64;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the "result" field of the server's replies: Base64 of a 16-byte IV followed by the
 * AES/CBC/PKCS5Padding cipher text, under the SHA-256 hash of the key string.
 */
public class AESCrypt {

    private final SecretKeySpec key;

    public AESCrypt(String password) throws Exception {
        key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8")), "AES");
    }

    /**
     * Returns the JSON text that the encrypted result holds.
     */
    public String decrypt(String encrypted) throws Exception {
        byte[] bytes = Base64.decode(encrypted, Base64.DEFAULT);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(Arrays.copyOfRange(bytes, 0, 16)));
        return new String(cipher.doFinal(bytes, 16, bytes.length - 16), "UTF-8");
    }
}
