/*
 * Turns a raw BLE scan record into iBeacon fields: the record goes through
 * LanraDorUtils.parseRawRecord, two header segments are checked, and the remaining segments are
 * copied out as hex strings. Parsing returns null instead of a partly filled object.
 */
package jp.lanrador.bleservice;

import android.text.TextUtils;

import java.util.Arrays;

import jp.lanrador.util.Logger;

public class IBeaconData {
    public String companyId;
    public String uuid;
    public String major;
    public String minor;

    @Override
    public String toString() {
        return companyId + "|" + uuid + "|" + major + "|" + minor;
    }

    public static IBeaconData parse(byte[] raw) {
        Logger.log("IBeacon parse|" + Arrays.toString(raw));

        String data = LanraDorUtils.parseRawRecord(raw);
        Logger.log("IBeacon parse manufactureData|" + data);
        // An empty parse result ends parsing before any segment is read.
        if (TextUtils.isEmpty(data)) return null;
        String header1 = LanraDorUtils.getHexSegment(data, 2, 1);
        String header2 = LanraDorUtils.getHexSegment(data, 3, 1);
        Logger.log("IBeacon parse header length|" + header1 + "|" + header2);
        // A null header segment, or a header other than "02" followed by "15", rejects the record.
        if (header1 == null || header2 == null) return null;
        if (!header1.equals("02") || !header2.equals("15")) return null;
        IBeaconData iBeaconData = new IBeaconData();
        // The company ID is little-endian, so it is read with its byte order reversed; the UUID,
        // major and minor are big-endian and kept in byte order.
        iBeaconData.companyId = LanraDorUtils.getReversedHexSegment(data, 0, 2, 2);
        // The UUID, major and minor start at offsets 4, 20 and 22 with lengths 16, 2 and 2, so
        // they sit directly after the header segments at offsets 2 and 3.
        iBeaconData.uuid = LanraDorUtils.getHexSegment(data, 4, 16);
        iBeaconData.major = LanraDorUtils.getHexSegment(data, 20, 2);
        iBeaconData.minor = LanraDorUtils.getHexSegment(data, 22, 2);
        return iBeaconData;
    }
}
