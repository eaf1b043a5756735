package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for real TGC beacons and the BLE radio: builds TGC and plain iBeacon advertisements and
 * delivers them, with an RSSI, to the ScanCallbacks that the SDK registered with Robolectric's
 * BluetoothLeScanner shadow.
 *
 * TGC ID: the 16-byte master id is encrypted with AES/CBC/NoPadding, key = first 16 bytes of
 * SHA-256("kk" + "yyyyMMdd") (kk = key id in lowercase hex), IV = the date's bytes zero-filled to 16.
 * It goes in the iBeacon UUID; the major (big-endian, as iBeacon writes it) carries the key id in its
 * first byte and the battery in its second.
 */
public class Beacon {
    public static final String APPLE = "004C";

    /** yyyyMMdd of today plus the given days, device time. */
    public static String date(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, days);
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(calendar.getTime());
    }

    /** The encrypted TGC ID (32 hex) of a master id (32 hex) for a key id and date. */
    public static String encryptId(String masterId, int keyId, String date) {
        try {
            String kk = String.format("%02x", keyId);
            byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest((kk + date).getBytes(StandardCharsets.UTF_8)), 16);
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(date.getBytes(StandardCharsets.UTF_8), 16)));
            return hex(cipher.doFinal(unhex(masterId)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A TGC advertisement: local name "TGC", iBeacon frame with the encrypted id, key id and battery. */
    public static byte[] tgc(String masterId, String date, int keyId, int battery) {
        return advertisement("TGC", APPLE, encryptId(masterId, keyId, date), new byte[]{(byte) keyId, (byte) battery}, new byte[]{0, 0});
    }

    /** A plain iBeacon advertisement (localName may be null). */
    public static byte[] iBeacon(String localName, String manufacturerId, String uuid, int major, int minor) {
        return advertisement(localName, manufacturerId, uuid, new byte[]{(byte) (major >> 8), (byte) major}, new byte[]{(byte) (minor >> 8), (byte) minor});
    }

    private static byte[] advertisement(String localName, String manufacturerId, String uuid, byte[] major, byte[] minor) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        if (localName != null) {
            byte[] name = localName.getBytes(StandardCharsets.UTF_8);
            out.write(name.length + 1);
            out.write(0x09);
            out.write(name, 0, name.length);
        }
        int company = Integer.parseInt(manufacturerId, 16);
        out.write(26);
        out.write(0xFF);
        out.write(company & 0xFF);
        out.write(company >> 8);
        out.write(0x02);
        out.write(0x15);
        out.write(unhex(uuid), 0, 16);
        out.write(major, 0, 2);
        out.write(minor, 0, 2);
        out.write(0xC5);
        return out.toByteArray();
    }

    /**
     * Hands the advertisement from the device with this address to every ScanCallback registered
     * with the LE scanner; returns how many got it (0 while the SDK is not scanning).
     */
    public static int advertise(Context context, String address, byte[] advertisement, int rssi) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement), rssi, SystemClock.elapsedRealtimeNanos());
        List<ScanCallback> callbacks = scanCallbacks(adapter);
        for (ScanCallback callback : callbacks) {
            // Every registered callback gets the result, whatever ScanFilters or ScanSettings its
            // scan was started with. Android hands a scan only the results that match its filters.
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        return callbacks.size();
    }

    /** The callbacks of shadowOf(adapter.getBluetoothLeScanner()); Robolectric is test-scoped, so by reflection. */
    @SuppressWarnings("unchecked")
    public static List<ScanCallback> scanCallbacks(BluetoothAdapter adapter) {
        try {
            Object scanner = adapter.getBluetoothLeScanner();
            Object shadow = Class.forName("org.robolectric.Shadows").getMethod("shadowOf", scanner.getClass()).invoke(null, scanner);
            return new ArrayList<>((Collection<ScanCallback>) shadow.getClass().getMethod("getScanCallbacks").invoke(shadow));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static byte[] unhex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
