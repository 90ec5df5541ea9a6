/*
 * Turns one string into the ciphertext form that credential requests send: AES in CBC mode under a
 * fixed key and IV, returned as Base64. The same input always yields the same output, and the
 * tests rely on this when they compare a posted field with encrypt of the expected text.
 */
package unnamed;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Encrypts credentials for the server, which decrypts them with the same key and IV. */
public class CryptoUtils {

    private static final String KEY = "ucheck-prof-key!";
    private static final String IV = "ucheck-prof-iv16";

    /** AES/CBC/PKCS5Padding of the UTF-8 text, as Base64 without line breaks. */
    public static String encrypt(String text) throws UnsupportedEncodingException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // AES accepts a key of 16, 24 or 32 bytes and CBC needs a 16-byte IV; other lengths make
        // init throw InvalidKeyException or InvalidAlgorithmParameterException.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes("UTF-8"), "AES"),
                new IvParameterSpec(IV.getBytes("UTF-8")));
        // PKCS5 padding rounds up to whole 16-byte blocks: the 6 bytes of prof01 give 16 bytes of
        // ciphertext, which is 24 Base64 characters.
        return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
    }
}
