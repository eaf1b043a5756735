/*
 * Static helpers for a BLE beacon SDK. They turn resource arrays into LanraDor objects, convert
 * between bytes and hex, and pull fields out of length/type records. They rank beacons by RSSI and
 * map RSSI to distance levels using thresholds stored under keys lv1 to lv4 in the "lanrador_pref"
 * shared preferences, which getDistanceLevelThreshold and levelFromRssi both read. RSSI is
 * obtained by reflectively invoking a declared getRssi method on each LanraDor with a context and
 * the permit key hash. The remaining helpers load and check a master tag record from Realm, write
 * debug files, and check network, location, CSV and UUID input; the synchronized methods share the
 * class lock.
 */
package jp.lanrador.bleservice;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import io.realm.Realm;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import jp.lanrador.beaconlog.ErrorLogCache;
import jp.lanrador.util.Logger;
import jp.lanrador.http.ApiEndpoints;
import jp.lanrador.http.DateFormatter;
import jp.lanrador.master.TagData;
import jp.lanrador.master.TagLogEntry;
import jp.lanrador.realm.MasterRealmManager;

public class LanraDorUtils {

    /**
     * read resource file which describe lanrador informations
     */
    public static List<LanraDor> loadTagCastsFromResource(Context context, int resId) {
        // Each array item is a comma string "major,minor,level"; the TypedArray is recycled after
        // the loop. A null item would fail at split, and a non-integer level throws
        // NumberFormatException.
        TypedArray ta = context.getResources().obtainTypedArray(resId);
        int tgcNum = ta.length();
        List<LanraDor> lanraDorList = new ArrayList<>();

        for (int i = 0; i < tgcNum; i++) {
            String lanradorParam = ta.getString(i);
            // Example: "100,200,2" gives major "100", minor "200" and the enum constant with
            // ordinal 2; an item with fewer fields leaves major or minor null.
            String[] params = lanradorParam.split(",");
            String major = null;
            if (params.length > 0) {
                major = params[0];
            }
            String minor = null;
            if (params.length > 1) {
                minor = params[1];
            }
            int level = 0;
            if (params.length > 2) {
                level = Integer.parseInt(params[2]);
            }
            // The level is used as an ordinal index, so a missing third field selects ordinal 0
            // and a value outside the enum range throws ArrayIndexOutOfBoundsException.
            TGCDistanceLevel distanceLevel = TGCDistanceLevel.values()[level];
            // txPower here is the configured RSSI threshold for the chosen level, not a measured
            // value.
            int txPower = getDistanceLevelThreshold(distanceLevel, context);
            // Every entry gets the same fixed attribute values regardless of its major and minor.
            HashMap<String, String> attributes = new HashMap<>();
            attributes.put("latitude", "35.000000");
            attributes.put("longitude", "139.000000");
            attributes.put("floor_lv", "9");
            attributes.put("place_nm", "店舗001");
            attributes.put("state", "東京都");
            attributes.put("city", "千代田区");
            attributes.put("address1", "サンプル1-2-3");
            attributes.put("address2", "");
            attributes.put("serial_id", "TGC-001");
            attributes.put("spot_url", "http://spot.example/");
            attributes.put("spot_group_id", "TagCastDebugGroup001");
            attributes.put("spot_group_nm", "LanraDorDebugGroupName");
            lanraDorList.add(LanraDor.createLanraDor(major, minor, null, txPower, distanceLevel, attributes));
        }
        ta.recycle();
        return lanraDorList;
    }

    /**
     * return threshold rssi of the distance level from shared preference, or its default.
     */
    public static int getDistanceLevelThreshold(TGCDistanceLevel distanceLevel, Context context) {
        // Thresholds are stored as strings and parsed on each call, so a non-numeric stored value
        // throws NumberFormatException.
        SharedPreferences pref = context.getSharedPreferences("lanrador_pref", Context.MODE_PRIVATE);
        int threshold;
        switch (distanceLevel) {
            // Unknown and Proximity both read "lv1" and differ only in their defaults (-110 and
            // -40), so once lv1 is stored both levels return the same value.
            case TGCDistanceLevelUnknown:
                threshold = Integer.parseInt(pref.getString("lv1", "-110"));
                break;
            case TGCDistanceLevelProximity:
                threshold = Integer.parseInt(pref.getString("lv1", "-40"));
                break;
            case TGCDistanceLevelShort:
                threshold = Integer.parseInt(pref.getString("lv2", "-69"));
                break;
            case TGCDistanceLevelMiddle:
                threshold = Integer.parseInt(pref.getString("lv3", "-89"));
                break;
            case TGCDistanceLevelLong:
                threshold = Integer.parseInt(pref.getString("lv4", "-99"));
                break;
            // Any constant not listed above yields 0.
            default:
                threshold = 0;
        }
        return threshold;
    }

    /**
     * @return string(hex data)
     */
    public static String bytesToHex(final byte[] data) {
        // A null array yields null and an empty one yields "".
        if (data == null) {
            return null;
        }
        final StringBuilder sb = new StringBuilder(2 * data.length);
        final String HEXS = "0123456789ABCDEF";
        for (final byte b : data) {
            // Masking with 0xf0 and 0x0f strips the sign extension of negative bytes, so each
            // nibble indexes 0 to 15; for example the bytes 0x1A and 0xF0 give "1AF0".
            sb.append(HEXS.charAt((b & 0xf0) >> 4)).append(HEXS.charAt(b & 0x0f));
        }
        return sb.toString();
    }

    // Cuts a byte range out of a hex string and reverses the byte order within each word of wordSize bytes.
    public static String getReversedHexSegment(String input, int start, int length, int wordSize) {
        // start and length count bytes and are doubled into hex character positions; a negative
        // start or a range past the end yields null.
        if (input == null || input.length() == 0) {
            return null;
        }
        start = start * 2;
        length = start + length * 2;
        if (start < 0 || length > input.length()) {
            return null;
        }
        input = input.substring(start, length);
        // With a word size of 1 or less the bytes keep their order, which is how getHexSegment
        // uses this method.
        if (wordSize <= 1) {
            return input;
        }

        // input.length() / 2 is integer division, so the ceil has no effect and this is simply the
        // byte count.
        int totalWordLength = (int) Math.ceil(input.length() / 2);
        // Each row holds the two hex characters of one byte.
        char[][] wordSplit = new char[totalWordLength][2];
        int byteIndex = 0;
        for (int i = 0; i < input.length(); i += 2) {
            wordSplit[byteIndex][0] = input.charAt(i);
            wordSplit[byteIndex][1] = input.charAt(i + 1);
            byteIndex++;
        }
        StringBuilder output = new StringBuilder();
        for (int i = 0; i < totalWordLength; i++) {
            // wi is the byte at the mirrored position inside the current word. Example: "0A0B0C0D"
            // with wordSize 2 gives indexes 1,0,3,2 and so "0B0A0D0C". The byte count must be a
            // multiple of wordSize, or wi runs past the last byte and throws.
            int wi = (int) Math.floor(i / wordSize) * wordSize + (wordSize - i % wordSize - 1);
            output.append(wordSplit[wi]);
        }
        return output.toString();
    }

    /**
     * @return hex substring of the given byte range, in its original order
     */
    public static String getHexSegment(String input, int start, int length) {
        // Word size 1 returns the substring unchanged, e.g. "0A0B0C" with start 1 and length 2
        // gives "0B0C".
        return getReversedHexSegment(input, start, length, 1);
    }

    /**
     * Null or empty input yields null. An odd-length string drops its last character because the
     * array size is length / 2, so "1AF" gives one byte, 0x1A.
     */
    public static byte[] hexToBytes(String hexString) {
        if (TextUtils.isEmpty(hexString)) {
            return null;
        }
        byte[] data = new byte[hexString.length() / 2];
        try {
            for (int i = 0; i < data.length; i++) {
                // Values 128 to 255 wrap when cast, so "F0" becomes -16. Any non-hex pair throws
                // inside the try, which logs it and returns null.
                data[i] = (byte) Integer.parseInt(hexString.substring(i * 2, (i + 1) * 2), 16);
            }
        } catch (Exception e) {
            Logger.debug("", e);
            return null;
        }
        return data;
    }

    /**
     * Walks records laid out as [length][type][data] and returns the first record of type 0x09
     * decoded as UTF-8, or null if there is none.
     */
    public static String parseUtf8Record(byte[] bytes) {
        if (bytes == null || bytes.length <= 0) {
            return null;
        }
        String hexString = bytesToHex(bytes);
        if (TextUtils.isEmpty(hexString)) {
            return null;
        }
        try {
            String value = null;
            int i = 0;

            while (i < bytes.length) {
                // The length byte counts the type byte plus the data, so a record occupies
                // fieldLength + 1 bytes in total.
                final int fieldLength = bytes[i] & 0xFF;
                if (fieldLength <= 0x01) {
                    //Empty value
                    i += fieldLength + 1;
                    continue;
                }
                // If the last byte is a length byte, this read runs past the array; the catch
                // below turns that into null.
                final int fieldType = bytes[i + 1] & 0xFF;
                if (fieldType != 0x09) {
                    //Not the UTF-8 type value.
                    i += fieldLength + 1;
                    continue;
                }
                int s = (i + 1) + 1;
                // Example: bytes 05 09 41 42 43 44 give s = 2 and e = 6, so data bytes 2 to 5
                // decode to "ABCD".
                int e = s + fieldLength - 1;
                // A record whose declared length runs past the buffer makes the whole parse return
                // null rather than be skipped.
                if (hexString.length() < e * 2) {
                    return null;
                }
                // The data bytes are taken back out of the hex string and converted to bytes, not
                // copied straight from the array.
                byte[] valueBytes = hexToBytes(hexString.substring(s * 2, e * 2));
                if (valueBytes == null) {
                    return null;
                }
                value = new String(valueBytes, "UTF-8");
                break;
            }

            return value;
        } catch (Exception e) {
            Logger.debug("", e);
        }
        return null;
    }

    /**
     * Uses the same record walk as parseUtf8Record but matches type 0xFF and returns that record's
     * data as uppercase hex without decoding it.
     */
    public static String parseRawRecord(byte[] bytes) {
        if (bytes == null || bytes.length <= 0) {
            return null;
        }

        String hexString = bytesToHex(bytes);
        if (TextUtils.isEmpty(hexString)) {
            return null;
        }

        try {
            String value = null;

            int i = 0;
            while (i < bytes.length) {
                final int fieldLength = bytes[i] & 0xFF;
                if (fieldLength <= 0x01) {
                    //Empty value
                    i += fieldLength + 1;
                    continue;
                }
                final int fieldType = bytes[i + 1] & 0xFF;
                if (fieldType != 0xFF) {
                    //Not the 0xFF type value.
                    i += fieldLength + 1;
                    continue;
                }
                int s = (i + 1) + 1;
                int e = s + fieldLength - 1;
                if (hexString.length() < e * 2) {
                    return null;
                }
                // Example: bytes 03 FF 4C 00 give s = 2 and e = 4, so the result is "4C00".
                value = hexString.substring(s * 2, e * 2);
                break;
            }

            return value;
        } catch (Exception e) {
            Logger.debug("", e);
        }
        return null;
    }

    /**
     * Returns 0 for a null or empty list.
     */
    public static double getAverageRssi(Context context, List<LanraDor> tagCastsSameProximity) {
        int totalRssi = 0;
        if (tagCastsSameProximity == null || tagCastsSameProximity.size() == 0) {
            return 0;
        }

        List<LanraDor> beaconsPerProximity = new ArrayList<>();
        // The loop runs over a copy of the given list.
        beaconsPerProximity.addAll(tagCastsSameProximity);
        for (LanraDor lanraDor : beaconsPerProximity) {
            // getDeclaredMethods does not include inherited methods, and only the first method
            // named getRssi is tried because of the break below.
            for (Method mt : lanraDor.getClass().getDeclaredMethods()) {
                if (mt.getName().equals("getRssi")) {
                    try {
                        mt.setAccessible(true);
                        int rssi = (int) mt.invoke(lanraDor, context, ApiEndpoints.getPermitKeyHash());
                        totalRssi = totalRssi + rssi;
                    } catch (Exception e) {
                        // A beacon whose invocation fails adds nothing to the total but is still
                        // counted in the divisor.
                        Logger.error("", e);
                    }
                    break;
                }
            }
        }
        if (beaconsPerProximity.size() > 0) {
            // The sum is divided as an int before it becomes a double, so -65 and -70 average to
            // -67 rather than -67.5.
            return totalRssi / beaconsPerProximity.size();
        }
        return 0;
    }

    /**
     * Produces one beacon per owner, with the distance level set from that owner's average RSSI
     * and the strongest average first.
     */
    public static synchronized List<LanraDor> assignDistanceLevels(Map<String, List<LanraDor>> perOwnerBeacons, Context ctx) {
        final Map<String, Double> ownerToRssis = new HashMap<>();
        final Map<String, LanraDor> ownerToBeacons = new HashMap<>();
        for (final String owner : perOwnerBeacons.keySet()) {
            final List<LanraDor> beaconsFromSameOwner = perOwnerBeacons.get(owner);
            ownerToRssis.put(owner, getAverageRssi(ctx, beaconsFromSameOwner));
            // The first beacon in each owner's list stands for the owner; an empty list throws
            // here.
            ownerToBeacons.put(owner, beaconsFromSameOwner.get(0));
        }

        // sortByValueDescending empties ownerToRssis, which is local, so the lookups below use the
        // sorted copy and ownerToBeacons.
        final LinkedHashMap<String, Double> ownerToRssisSorted = sortByValueDescending(ownerToRssis);
        final List<LanraDor> result = new ArrayList<>();
        for (final String owner : ownerToRssisSorted.keySet()) {
            final Double averageRssi = ownerToRssisSorted.get(owner);
            final LanraDor beacon = ownerToBeacons.get(owner);

            // intValue truncates the average toward zero before the thresholds are applied.
            TGCDistanceLevel level = levelFromRssi(averageRssi.intValue(), ctx);
            // This sets the level on the owner's representative object itself, not on a copy.
            beacon.setDistanceLevel(level);

            result.add(beacon);
        }

        return result;
    }

    /**
     * Returns the entry with the highest RSSI, keeping the earlier beacon on ties. It returns null
     * for an empty list or when every getRssi call fails.
     */
    private static RssiEntry findStrongestEntry(Context ctx, List<LanraDor> entryLanraDorList) {
        RssiEntry entry = null;
        if (entryLanraDorList == null || entryLanraDorList.size() == 0) {
            return entry;
        }
        List<LanraDor> beaconsPerProximity = new ArrayList<>();
        beaconsPerProximity.addAll(entryLanraDorList);

        for (LanraDor lanraDor : beaconsPerProximity) {
            for (Method mt : lanraDor.getClass().getDeclaredMethods()) {
                if (mt.getName().equals("getRssi")) {
                    try {
                        mt.setAccessible(true);
                        int rssi = (int) mt.invoke(lanraDor, ctx, ApiEndpoints.getPermitKeyHash());
                        if (entry == null || rssi > entry.rssi) {
                            entry = new RssiEntry(rssi, lanraDor);
                        }
                    } catch (Exception e) {
                        Logger.error("", e);
                    }
                    break;
                }
            }
        }
        return entry;
    }

    /**
     * Pairs a read RSSI with the beacon it came from so that entries can be compared and sorted.
     */
    private static class RssiEntry {
        int rssi = -999;
        LanraDor lanraDor;

        public RssiEntry(int rssi, LanraDor beacon) {
            this.rssi = rssi;
            this.lanraDor = beacon;
        }
    }

    /**
     * Takes the strongest beacon of each map entry, skips entries with no result, and returns
     * those beacons ordered from strongest to weakest.
     */
    public static synchronized List<LanraDor> getStrongestBeacons(Context context, Map<String, List<LanraDor>> beaconsPerType) {
        List<RssiEntry> rssiEntryList = new ArrayList<>();
        for (final String owner : beaconsPerType.keySet()) {
            RssiEntry beacon = findStrongestEntry(context, beaconsPerType.get(owner));
            if (beacon != null) {
                rssiEntryList.add(beacon);
            }
        }

        //sort to strongest
        Collections.sort(rssiEntryList, new Comparator<RssiEntry>() {
            @Override
            public int compare(RssiEntry o1, RssiEntry o2) {
                return compareEntries(o1, o2);
            }

            // The comparison is reversed so that higher RSSI sorts first; entries with -60, -80
            // and -70 come out as -60, -70, -80.
            public int compareEntries(RssiEntry e1, RssiEntry e2) {
                if (e1 == null || e2 == null) return 0;
                if (e1.rssi < e2.rssi) return 1;
                if (e1.rssi > e2.rssi) return -1;
                return 0;
            }
        });

        List<LanraDor> resultLanraDorList = new ArrayList<>();
        for (RssiEntry entry : rssiEntryList) {
            if (entry != null && entry.lanraDor != null) {
                resultLanraDorList.add(entry.lanraDor);
            }
        }
        return resultLanraDorList;
    }

    /**
     * The thresholds are expected to descend (lv1 > lv2 > lv3 > lv4); the defaults match the
     * Proximity through Long cases of getDistanceLevelThreshold.
     */
    public static TGCDistanceLevel levelFromRssi(int rssi, Context context) {
        final SharedPreferences pref = context.getSharedPreferences("lanrador_pref", Context.MODE_PRIVATE);
        int lv1 = Integer.parseInt(pref.getString("lv1", "-40"));
        int lv2 = Integer.parseInt(pref.getString("lv2", "-69"));
        int lv3 = Integer.parseInt(pref.getString("lv3", "-89"));
        int lv4 = Integer.parseInt(pref.getString("lv4", "-99"));

        // Only lv1 is inclusive. With the defaults, -40 is Proximity, -50 is Short, -69 is Middle,
        // -95 is Long and -99 is Unknown.
        if (rssi >= lv1)
            return TGCDistanceLevel.TGCDistanceLevelProximity;
        else if (rssi > lv2)
            return TGCDistanceLevel.TGCDistanceLevelShort;
        else if (rssi > lv3)
            return TGCDistanceLevel.TGCDistanceLevelMiddle;
        else if (rssi > lv4)
            return TGCDistanceLevel.TGCDistanceLevelLong;
        else
            return TGCDistanceLevel.TGCDistanceLevelUnknown;
    }

    /**
     * Orders keys by descending value, with equal values taken in ascending key order. This
     * removes every matched entry from the argument map, so callers must pass a map they can lose,
     * and a null value throws.
     */
    public static synchronized LinkedHashMap<String, Double> sortByValueDescending(final Map<String, Double> map) {
        List<String> keys = new ArrayList<>(map.keySet());
        List<Double> values = new ArrayList<>(map.values());
        // The values are sorted ascending and then reversed, while the keys are sorted ascending
        // to settle ties.
        Collections.sort(values);
        Collections.reverse(values);
        Collections.sort(keys);

        LinkedHashMap<String, Double> sortedMap = new LinkedHashMap<>();

        for (Double val : values) {
            for (String key : keys) {
                // Values are compared through their toString forms. Example: {b=-60.0, a=-70.0,
                // c=-60.0} gives b, c, a.
                if (map.get(key).toString().equals(val.toString())) {

                    map.remove(key);
                    // Removing from keys inside the for-each is followed at once by break, so the
                    // iteration never continues over the modified list.
                    keys.remove(key);
                    sortedMap.put(key, val);

                    break;
                }
            }
        }
        return sortedMap;
    }

    public static final boolean isNetworkConnected(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network, for example with no connection, gives false.
        if (manager.getActiveNetworkInfo() != null) {
            return manager.getActiveNetworkInfo().isConnected();
        } else {
            return false;
        }
    }

    /**
     * The match is case-sensitive: "P", "L" and "S" map to their types and any other non-empty
     * code gives the normal beacon type; null or empty gives null.
     */
    public static TGCType typeFromCode(String type) {
        if (TextUtils.isEmpty(type)) {
            return null;
        }

        TGCType typeEnum = TGCType.TGCTypeNormalBeacon;
        if (type.equals("P")) {
            typeEnum = TGCType.TGCTypePaperBeacon;
        } else if (type.equals("L")) {
            typeEnum = TGCType.TGCTypeLEDBeacon;
        } else if (type.equals("S")) {
            typeEnum = TGCType.TGCTypeSensorBeacon;
        }
        return typeEnum;
    }

    /**
     * Looks up the master record whose identifier is org and fills its custom id. It then masks
     * fields by division, validates the record and queues a log entry when validation fails. An
     * invalid record is still returned; a null realm or an unknown identifier gives null.
     */
    public synchronized static TagData loadMasterTgc(Context context, @NonNull Realm realm, String org, String source) {
        if (realm == null)
            return null;
        MasterRealmManager realmManager = MasterRealmManager.getInstance(context);

        TagData tagData = realmManager.findByIdentifier(realm, org);
        if (tagData == null)
            return null;

        tagData = realmManager.fillCustomId(realm, tagData);

        // The division is looked up from the spot id before the switch can overwrite that id with
        // "-", so these two steps must stay in this order.
        final int division = realmManager.findDivision(realm, tagData.getSpotId());
        // divisions 1 and 3 clear spot and entity data, division 2 only the entity number
        switch (division) {
            case 1:
            case 3:
                tagData.setSpotId("-");
                tagData.setEntityNumber("-");
                tagData.maskMissingDetails();
                break;
            case 2:
                tagData.setEntityNumber("-");
        }

        // Validation runs after masking, so it checks the masked values.
        TagLogEntry.ValidationResult r = tagData.validate();
        Logger.debug("Util getMastersTgc read validated |" + tagData.getIdentifier() + "|" + r.isValid());
        if (!r.isValid()) {
            TagLogEntry entry = TagLogEntry.create(source, tagData, TagLogEntry.EventSource.READING_REALM, r);
            ErrorLogCache.getInstance().addLog(entry);
        }
        return tagData;
    }

    public static void logLib(String msg) {
        writeDebugLog(msg, "lib");
    }

    public static void verboseLog(String msg) {
        writeDebugLog(msg, "verbose");
    }

    /**
     * Does nothing in the PRODUCTION environment, or when the OUTPUT_LOG marker file is absent
     * from the TGC directory on external storage; creating that file turns the logging on.
     */
    public static void writeDebugLog(String msg, String filePrefix) {
        if (ApiEndpoints.environment == Environment.PRODUCTION) {
            return;
        }

        File externalDirectory = android.os.Environment.getExternalStorageDirectory();
        String path = externalDirectory + "/TGC";

        File file = new File(path + "/OUTPUT_LOG");
        if (!file.exists()) {
            return;
        }

        String strDate = DateFormatter.format("yyyy/MM/dd HH:mm:ss");
        // The heap figure is used memory, written in whole KiB after integer division by 1024.
        long heapSize = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();

        msg = "[Lanrador SDK]" + strDate + " heap:" + heapSize / 1024 + " " + msg;

        // Each prefix gets its own file, so logLib appends to lib.txt and verboseLog to
        // verbose.txt.
        String filePath = path + "/" + filePrefix + ".txt";
        file = new File(filePath);

        if (!file.exists()) {
            try {
                if (file.getParentFile() == null || !file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                file.createNewFile();
            } catch (IOException e) {
                Logger.error("", e);
            }
        }

        try {
            // The writer opens in append mode and is closed after each line, so every call reopens
            // the file.
            PrintWriter printWriter = new PrintWriter(new BufferedWriter(new FileWriter(file, true)));
            printWriter.println(msg);
            printWriter.close();
        } catch (IOException e) {
            Logger.error("", e);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean isLocationEnabled(Context context) {
        // location_mode is settings.secure. only can take on API19 or up.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // The providers string is a comma list, and matching any of the three names counts as
            // enabled.
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if (TextUtils.isEmpty(locationProviders)) {
                return false;
            } else if (locationProviders.contains("gps") || locationProviders.contains("network") || locationProviders.contains("passive")) {
                return true;
            } else {
                return false;
            }
        }

        int locationMode = Settings.Secure.LOCATION_MODE_OFF;
        try {
            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException ignore) {
            return false;
        }

        switch (locationMode) {
            case Settings.Secure.LOCATION_MODE_HIGH_ACCURACY:
            case Settings.Secure.LOCATION_MODE_BATTERY_SAVING:
            case Settings.Secure.LOCATION_MODE_SENSORS_ONLY:
                return true;
            case Settings.Secure.LOCATION_MODE_OFF:
            default:
                return false;
        }
    }

    /**
     * Null or empty input gives "". Items are joined without a trailing comma, so ["a","b"] gives
     * "a,b", and a null item is written as "null".
     */
    public static String joinWithComma(List<String> strings) {
        if (strings == null || strings.size() == 0) {
            return "";
        } else {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < strings.size(); i++) {
                if (i != 0) {
                    sb.append(",");
                }
                sb.append(strings.get(i));
            }
            return sb.toString();
        }
    }

    /**
     * Empty input gives a new modifiable list, but otherwise Arrays.asList returns a fixed-size
     * list where add and remove throw. String.split drops trailing empty fields, so "a,,b," gives
     * ["a","","b"].
     */
    public static List<String> splitCsv(String csv) {
        List<String> result = new ArrayList<>();
        if (TextUtils.isEmpty(csv)) {
            return result;
        }
        final String[] splitted = csv.split(",");
        return Arrays.asList(splitted);

    }

    /**
     * Matches 8-4-4-4-12 groups of hex digits in either case.
     */
    private static final String REGEX_UUID = "[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}";

    public static boolean isUuid(String uuid) {
        if (TextUtils.isEmpty(uuid)) {
            return false;
        }

        // Pattern.matches requires the whole string to match, so braces or surrounding spaces
        // fail; the pattern is compiled again on every call.
        return Pattern.matches(REGEX_UUID, uuid);
    }
}
