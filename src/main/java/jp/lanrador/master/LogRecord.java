/*
 * Holds one log row and writes it as a positional JSONArray. The three static factories all reach
 * the private constructor, which turns rssi and battery into decimal strings and normalises empty
 * location and convert key values. toJsonArray then reads the stored fields in a fixed order.
 * Setters can change the id, convert key and status after creation, and the public timestamp field
 * is kept on the object but is not written out.
 */
package jp.lanrador.master;

import android.text.TextUtils;

import org.json.JSONArray;

public class LogRecord {

    /**
     * Stays -1 unless a factory passes another value.
     */
    public long timestamp = -1;

    private String upd;
    private String lanradorId;
    private String batteryLevel;
    private String clName;
    private String rssi;
    private String gpsLatitude;
    private String gpsLongitude;
    private String convertKey;
    private String status;
    /**
     * -1 means no offline column; createWithTimestamp always stores 0 or 1, so only
     * createWithOfflineCode can leave it at -1.
     */
    private int offlineFlag = -1;
    private String lanradorIds;
    private String keyIds;

    private final String lanradorIdKey = "lanrador_id";
    private final String rssiKey = "rssi";
    private final String batteryKey = "battery";
    private final String clNameKey = "cl_nm";
    private final String gpsLatitudeKey = "gps_latitude";
    private final String gpsLongitudeKey = "gps_longitude";
    private final String convertKeyKey = "convert_key";
    private final String isMstExistsKey = "is_mst_exists";
    private final String isOfflineKey = "is_offline";

    private LogRecord(String lanradorId, int rssi, int batteryLevel, String clName, String logLatitude, String logLongitude, String upd, String convertKey,
                      String status, long timestamp, String lanradorIds, String keyIds, int offlineFlag) {
        this.upd = upd;
        // A null lanrador id is stored as "".
        this.lanradorId = (lanradorId == null) ? "" : lanradorId;
        this.rssi = String.valueOf(rssi);
        this.batteryLevel = String.valueOf(batteryLevel);
        this.clName = clName;
        this.status = status;
        // The latitude alone decides the pair: an empty latitude clears both coordinates, even
        // when a longitude was given.
        if (TextUtils.isEmpty(logLatitude)) {
            this.gpsLatitude = "";
            this.gpsLongitude = "";
        } else {
            this.gpsLatitude = String.valueOf(logLatitude);
            this.gpsLongitude = String.valueOf(logLongitude);
        }
        // An empty convert key leaves the field null, which getConvertKey and toJsonArray both
        // report as "".
        if (!TextUtils.isEmpty(convertKey)) {
            this.convertKey = convertKey;
        }
        // -1 equals the field's initial value, so skipping it changes nothing.
        if (timestamp != -1) {
            this.timestamp = timestamp;
        }

        this.lanradorIds = lanradorIds;
        this.keyIds = keyIds;
        this.offlineFlag = offlineFlag;
    }

    /**
     * The timestamp stays at -1 and there are no lanrador ids or key ids; the offline flag becomes
     * 1 or 0.
     */
    public static LogRecord create(String lanradorId, int rssi, int batteryLevel, String clName, String logLatitude, String logLongitude, String upd,
                                   String convertKey, String status, boolean isOfflineTimeStamp) {
        return LogRecord.createWithTimestamp(lanradorId, rssi, batteryLevel, clName, logLatitude, logLongitude, upd, convertKey, status, -1, null, null, isOfflineTimeStamp);
    }

    /**
     * Maps the boolean to 1 or 0, so records built here always send the offline column.
     */
    public static LogRecord createWithTimestamp(String lanradorId, int rssi, int batteryLevel, String clName, String logLatitude, String logLongitude, String upd,
                                                String convertKey, String status, long timestamp, String lanradorIds, String keyIds, boolean isOfflineTimeStamp) {
        return new LogRecord(lanradorId, rssi, batteryLevel, clName, logLatitude, logLongitude, upd, convertKey, status, timestamp, lanradorIds, keyIds,
                ((isOfflineTimeStamp) ? 1 : 0));
    }

    /**
     * Takes the offline flag as given; passing -1 drops the tenth column in toJsonArray.
     */
    public static LogRecord createWithOfflineCode(String lanradorId, int rssi, int batteryLevel, String clName, String logLatitude, String logLongitude, String upd,
                                                  String convertKey, String status, long timestamp, String lanradorIds, String keyIds, int offlineFlag) {
        return new LogRecord(lanradorId, rssi, batteryLevel, clName, logLatitude, logLongitude, upd, convertKey, status, timestamp, lanradorIds, keyIds, offlineFlag);
    }

    public String getUpd() {
        return upd;
    }

    public void setLanradorId(String lanradorId) {
        this.lanradorId = lanradorId;
    }

    public String getLanradorId() {
        return lanradorId;
    }

    public void setConvertKey(String convertKey) {
        this.convertKey = convertKey;
    }

    public String getBatteryLevel() {
        return batteryLevel;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getClName() {
        return clName;
    }

    public String getRssi() {
        return rssi;
    }

    public String getGpsLatitude() {
        return gpsLatitude;
    }

    public String getGpsLongitude() {
        return gpsLongitude;
    }

    public String getConvertKey() {
        // A convert key cleared through setConvertKey(null) also reads back as "".
        if (convertKey == null) return "";
        return convertKey;
    }

    public String getStatus() {
        return status;
    }

    public String getLanradorIds() {
        return lanradorIds;
    }

    public String getKeyIds() {
        return keyIds;
    }

    public int getOfflineFlag() {
        return offlineFlag;
    }

    /**
     * Gives 9 columns, or 10 when the offline flag is set; the receiver reads them by position,
     * and the timestamp and the id lists are not sent.
     */
    public JSONArray toJsonArray() {
        JSONArray arr = new JSONArray();
        // Order: upd, id, rssi, battery, cl name, latitude, longitude, convert key, status, then
        // the optional flag, which is added as a number rather than a string.
        arr.put(upd);
        arr.put(lanradorId);
        arr.put(rssi);
        arr.put(batteryLevel);
        arr.put(clName);
        arr.put((TextUtils.isEmpty(gpsLatitude)) ? "" : gpsLatitude);
        arr.put((TextUtils.isEmpty(gpsLongitude)) ? "" : gpsLongitude);
        arr.put((TextUtils.isEmpty(convertKey)) ? "" : convertKey);
        arr.put(status);
        if (offlineFlag != -1) {
            arr.put(offlineFlag);
        }

        return arr;
    }

}
