/*
 * Encrypts bytes with AES in CBC mode with PKCS5 padding and keeps each result in a static map
 * keyed by IV, key and plaintext, so a repeated request returns the stored array without running
 * the cipher again. encryptToBase64 brings a string key to exactly 16 characters, encrypts the
 * UTF-8 message under a fixed 16-byte IV and returns the Base64 text.
 */
package jp.lanrador.beaconlog;

import android.annotation.SuppressLint;
import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.lanrador.util.Logger;

public class AesCipher {
    /**
     * Keys are lists of Arrays.toString renderings because byte arrays compare by identity and
     * would never match as map keys; two calls with equal contents therefore share one entry.
     */
    private static ConcurrentHashMap<List<String>, byte[]> cipherCache = new ConcurrentHashMap<List<String>, byte[]>();
    private static ConcurrentHashMap<List<String>, String> stringCache = new ConcurrentHashMap<List<String>, String>();
    private static byte[] zeroIv = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    @SuppressLint("TrulyRandom")
    public static byte[] encrypt(byte[] iv, byte[] key, byte[] data)
            throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // The key list is built before the cipher work so a miss can be stored under it
        // afterwards; if anything here throws, the list has fewer than three items and the put
        // below is skipped.
        List<String> list = new ArrayList<String>();
        try {
            list.add(Arrays.toString(iv));
            list.add(Arrays.toString(key));
            list.add(Arrays.toString(data));
            if (cipherCache.containsKey(list)) {
                return cipherCache.get(list);
            }
        } catch (Exception e) {
            Logger.debug("", e);
        }

        // Cipher failures, such as a key that is not 16, 24 or 32 bytes or an IV that is not 16
        // bytes, reach the caller as checked exceptions and nothing is cached.
        IvParameterSpec ivspec = new IvParameterSpec(iv);
        SecretKeySpec keyspec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
        byte[] encrypted = cipher.doFinal(data);
        if (list.size() == 3) {
            cipherCache.put(list, encrypted);
        }
        return encrypted;
    }

    public static String encryptToBase64(String secretKey, String message) {
        try {
            // Short keys are padded with '0' characters and long ones cut to 16, e.g. "abc"
            // becomes "abc0000000000000"; the UTF-8 byte length exceeds 16 when a character needs
            // more than one byte.
            int diff = 16 - secretKey.length();
            if (diff > 0) {
                for (int i = 0; i < diff; i++) {
                    secretKey += "0";
                }
            } else {
                secretKey = secretKey.substring(0, 16);
            }
            byte[] bytes = secretKey.getBytes("UTF-8");
            // Base64.DEFAULT wraps long output and ends it with a newline, so the returned text
            // carries line breaks.
            return Base64.encodeToString(AesCipher.encrypt(zeroIv, bytes, message.getBytes("UTF-8")), Base64.DEFAULT);
        } catch (Throwable e) {
            // Rethrows whatever was caught with its original type, so callers see checked cipher
            // or encoding exceptions although no throws clause is declared.
            throw sneakyThrow(e);
        }
    }

    /**
     * The cast to T is erased at runtime, so any Throwable passes through unchecked; the
     * RuntimeException return type only lets callers write "throw sneakyThrow(e)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
