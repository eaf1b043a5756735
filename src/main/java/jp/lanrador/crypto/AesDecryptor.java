/*
 * Decrypts AES-CBC ciphertext without removing any padding, and keeps each plaintext in a
 * process-wide map keyed by the text form of the ciphertext, the key and the nonce.
 */
package jp.lanrador.crypto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesDecryptor {
    private static ConcurrentHashMap<List<String>, byte[]> inputCache = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<List<String>, byte[]> resultCache = new ConcurrentHashMap<>();

    /**
     * Returns null on any failure. Examples are a key that is not 16, 24 or 32 bytes long, or
     * ciphertext whose length is not a multiple of 16, since NoPadding accepts only whole blocks.
     */
    public static byte[] decrypt(byte[] encordedBytes, byte[] secretary, byte[] nonce) {
        try {
            List<String> list_key = new ArrayList<>();
            list_key.add(Arrays.toString(encordedBytes));
            list_key.add(Arrays.toString(secretary));
            list_key.add(Arrays.toString(nonce));
            // A repeat call with equal array contents returns the very array stored on the first
            // success, so every such caller shares one array.
            if (resultCache.containsKey(list_key)) {
                return resultCache.get(list_key);
            }

            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            SecretKeySpec keySpec = new SecretKeySpec(secretary, "AES");
            byte[] nonce16 = new byte[16];
            // The IV is always 16 bytes. A 10-byte nonce fills the first 10 bytes and the last 6
            // stay zero; a 20-byte nonce keeps only its first 16 bytes.
            System.arraycopy(nonce, 0, nonce16, 0, (nonce.length > 16) ? 16 : nonce.length);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(nonce16);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParameterSpec);
            byte[] result = cipher.doFinal(encordedBytes);
            resultCache.put(list_key, result);

            return result;
        } catch (Exception e) {
            return null;
        }
    }
}
