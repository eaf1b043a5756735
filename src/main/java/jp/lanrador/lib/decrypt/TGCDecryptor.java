package jp.lanrador.lib.decrypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import jp.lanrador.crypto.AesDecryptor;

/**
 * Decodes a TGC ID: 32 hex characters of an AES block and 2 of a key id (anything after them, the
 * battery byte, is ignored). The block is tried for yesterday, today and tomorrow (yyyyMMdd, device
 * time). For each date the AES-128 key is the first 16 bytes of SHA-256 over the UTF-8 text of the
 * key id in lowercase hex followed by the date, and the IV is the date's UTF-8 bytes zero-filled to
 * 16 (AES/CBC/NoPadding, one block).
 */
public class TGCDecryptor {

    /**
     * The decrypted data are the three candidate ids in lowercase hex, the key dates their dates,
     * and the decrypt key the key id in lowercase hex.
     */
    public static TGCDecrypted decrypt(String uuid) throws TGCDecryptException {
        byte[] block = new byte[16];
        for (int i = 0; i < 16; i++) {
            // uuid needs at least 34 hex characters. A shorter or non-hex one throws
            // StringIndexOutOfBoundsException or NumberFormatException, not TGCDecryptException.
            // The cast keeps the low 8 bits, so "ff" becomes -1.
            block[i] = (byte) Integer.parseInt(uuid.substring(i * 2, i * 2 + 2), 16);
        }
        // Normalises the key id to two lowercase digits, so "AB" becomes "ab" and the derived key
        // does not depend on the input's case.
        String keyId = String.format("%02x", Integer.parseInt(uuid.substring(32, 34), 16));

        List<String> decryptData = new ArrayList<>();
        List<String> keyDate = new ArrayList<>();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        // Order is yesterday, today, tomorrow, so index 1 of both lists is always today.
        for (int day = -1; day <= 1; day++) {
            // A fresh Calendar on each pass, so every offset is taken from now and the offsets
            // don't add up.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, day);
            String date = format.format(calendar.getTime());
            byte[] plain = AesDecryptor.decrypt(block, deriveKey(keyId, date), date.getBytes(StandardCharsets.UTF_8));
            // A null result for any one of the three dates fails the whole decode.
            if (plain == null) throw new TGCDecryptException("TGC ID can't be decrypted: " + uuid);
            StringBuilder sb = new StringBuilder();
            for (byte b : plain) {
                // & 0xff keeps a negative byte to two digits: -1 prints "ff", not "ffffffff".
                sb.append(String.format("%02x", b & 0xff));
            }
            decryptData.add(sb.toString());
            keyDate.add(date);
        }

        TGCDecrypted result = new TGCDecrypted();
        result.setDecryptData(decryptData);
        result.setKeyDate(keyDate);
        result.setDecryptKey(keyId);
        return result;
    }

    /**
     * The AES-128 key for a key id (lowercase hex) and a date (yyyyMMdd).
     */
    private static byte[] deriveKey(String keyId, String date) throws TGCDecryptException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((keyId + date).getBytes(StandardCharsets.UTF_8));
            // SHA-256 gives 32 bytes; the first 16 of them form the AES-128 key.
            return Arrays.copyOf(digest, 16);
        } catch (Exception e) {
            throw new TGCDecryptException("no SHA-256: " + e);
        }
    }
}
