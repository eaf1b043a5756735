/*
 * Turns one BLE advertisement into a detection LogRecord and routes it through TagScanListener.
 * The local name and iBeacon fields are parsed from the raw scan record. Advertisements not named
 * TGC count only if they match a configured AvailableDevice. LanraDorParamsBuilder supplies the
 * ids, keys and battery, and the record is stamped with the scan time, GPS and offline state. A
 * TGC record goes to onExistingTag plus onRecord, onRecord alone, or onLog, depending on the
 * masters and the unregistered registry.
 */
package jp.lanrador.task;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import io.realm.Realm;

import java.util.List;
import java.util.Map;

import jp.lanrador.bleservice.IBeaconData;
import jp.lanrador.bleservice.LanraDorParamsBuilder;
import jp.lanrador.bleservice.LanraDorUtils;
import jp.lanrador.gps.GpsInfo;
import jp.lanrador.gps.GpsPrefs;
import jp.lanrador.http.DateFormatter;
import jp.lanrador.master.LogRecord;
import jp.lanrador.master.TagData;
import jp.lanrador.master.UnregisteredRegistry;
import jp.lanrador.realm.AvailableDevice;
import jp.lanrador.util.Logger;

/**
 * One scanned advertisement: decodes it, builds its detection log and hands it to the callback as
 * a known tag, an unregistered one, or one whose master is to be fetched.
 */
public class ScannedTask {
    private Context context;
    private int rssi;
    private byte[] scanRecord;
    private long timeStamp;
    private TagScanListener callback;
    private long unregisterExpireMills;

    public ScannedTask(Context context, BluetoothDevice device, int rssi, byte[] scanRecord, long timeStamp, TagScanListener callback, long unregisterExpireMills) {
        this.context = context;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
        this.timeStamp = timeStamp;
        this.callback = callback;
        this.unregisterExpireMills = unregisterExpireMills;
    }

    public void run(Realm realm) {
        try {
            // When scanning is off, the advertisement is dropped without any callback.
            if (!callback.shouldScan()) return;

            String locName = LanraDorUtils.parseUtf8Record(scanRecord);
            IBeaconData iBeacon = IBeaconData.parse(scanRecord);
            if (iBeacon == null || iBeacon.uuid == null) return;
            boolean isTgc = "TGC".equals(locName);
            // Other advertisements count only when they come from a configured iBeacon device.
            if (!isTgc && !isAvailableDevice(realm, iBeacon)) return;
            // Only a non-TGC advertisement can get here without a name; the empty string keeps the
            // record's name non-null.
            if (locName == null) locName = "";

            // The TGC ID is the UUID followed by the key id and battery bytes of the major.
            Map<String, String> params = LanraDorParamsBuilder.buildParams(context, realm, iBeacon.uuid + iBeacon.major + iBeacon.minor, locName);
            // Without params the advertisement is dropped silently.
            if (params == null) return;
            String lanradorId = params.get("lanrador_id");
            String keyId = params.get("key_id");

            GpsInfo gps = GpsPrefs.loadGps(context);
            String upd = DateFormatter.formatMillis(timeStamp, "yyyyMMddHHmmss");
            // A missing or non-numeric battery value throws here, and the catch at the end drops
            // the advertisement. The status starts at "0", and the last argument is true when
            // there is no network.
            LogRecord record = LogRecord.createWithTimestamp(lanradorId, rssi, Integer.parseInt(params.get("battery")), locName,
                    gps == null ? null : gps.getLatitude(), gps == null ? null : gps.getLongitude(), upd, keyId, "0", timeStamp,
                    lanradorId, keyId, !LanraDorUtils.isNetworkConnected(context));

            // A non-TGC device has no master, so its record goes out with null tag data.
            if (!isTgc) {
                callback.onRecord(record, null);
                return;
            }

            // ids and keys are parallel lists: the i-th key belongs to the i-th id, and a missing
            // key becomes "".
            List<String> ids = LanraDorUtils.splitCsv(lanradorId);
            List<String> keys = LanraDorUtils.splitCsv(keyId);
            // Starts true only when there is at least one id, so an empty id list always ends in
            // onLog.
            boolean allUnregistered = !ids.isEmpty();
            for (int i = 0; i < ids.size(); i++) {
                TagData tagData = LanraDorUtils.loadMasterTgc(context, realm, ids.get(i), upd);
                // The first candidate with an up-to-date master wins. The record is rewritten to
                // that id and key with status "1", and the later candidates are skipped.
                if (callback.isUpToDate(tagData, timeStamp)) {
                    record.setLanradorId(ids.get(i));
                    record.setConvertKey(i < keys.size() ? keys.get(i) : "");
                    record.setStatus("1");
                    callback.onExistingTag(tagData, ids.get(i), rssi);
                    callback.onRecord(record, tagData);
                    return;
                }
                // isRegistered also drops an expired entry, so after the expiry the id counts as
                // unknown again. With ids [a, b], where only a is registered, the record goes to
                // onLog.
                if (!UnregisteredRegistry.getInstance().isRegistered(ids.get(i), unregisterExpireMills)) {
                    allUnregistered = false;
                }
            }

            if (allUnregistered) {
                callback.onRecord(record, null);
            } else {
                callback.onLog(record);
            }
        } catch (Exception e) {
            Logger.error("ScannedTask", e);
        }
    }

    /**
     * The UUID is matched ignoring case, and company ids are compared as hex numbers, so "004C"
     * matches "4c". An entry whose id can't be parsed is skipped, and a null device list matches
     * nothing.
     */
    private static boolean isAvailableDevice(Realm realm, IBeaconData iBeacon) {
        List<AvailableDevice> devices = AvailableDevice.getAll(realm);
        if (devices == null) return false;
        for (AvailableDevice ad : devices) {
            try {
                if (iBeacon.uuid.equalsIgnoreCase(ad.realmGet$iBeaconUuid())
                        && Long.parseLong(iBeacon.companyId, 16) == Long.parseLong(ad.realmGet$manufacturerId(), 16)) {
                    return true;
                }
            } catch (NumberFormatException e) {
                Logger.debug("", e);
            }
        }
        return false;
    }
}
