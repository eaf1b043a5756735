package jp.lanrador.master;

import android.text.TextUtils;

import org.json.JSONArray;

/**
 * One detection log row, sent as a positional JSON array.
 */
public class LogRecord {

    public long timestamp = -1;

    private String lanradorId;
    private String spotId;
    private String batteryLevel;
    private String clNumber;
    private String rssi;
    private String gpsLatitude;
    private String gpsLongitude;
    private String convertKey;
    private String status;
    private int offlineFlag = -1;
    private String placeName;
    private String placeDetail;

    private final String lanradorIdKey = "lanrador_id";
    private final String rssiKey = "rssi";
    private final String batteryKey = "battery";
    private final String clNameKey = "cl_nm";
    private final String gpsLatitudeKey = "gps_latitude";
    private final String gpsLongitudeKey = "gps_longitude";
    private final String convertKeyKey = "convert_key";
    private final String isMstExistsKey = "is_mst_exists";
    private final String isOfflineKey = "is_offline";

    private LogRecord(String spotId, int rssi, int batteryLevel, String clNumber, String logLatitude, String logLongitude, String lanradorId, String convertKey,
                      String status, long timestamp, String placeName, String placeDetail, int offlineFlag) {
        this.lanradorId = lanradorId;
        // A null spot id is stored as "".
        this.spotId = (spotId == null) ? "" : spotId;
        this.rssi = String.valueOf(rssi);
        this.batteryLevel = String.valueOf(batteryLevel);
        this.clNumber = clNumber;
        this.status = status;
        // Only the latitude decides whether coordinates are kept, so an empty latitude also drops
        // a present longitude.
        if (TextUtils.isEmpty(logLatitude)) {
            this.gpsLatitude = "";
            this.gpsLongitude = "";
        } else {
            this.gpsLatitude = String.valueOf(logLatitude);
            this.gpsLongitude = String.valueOf(logLongitude);
        }
        // An empty convert key is left null; the getter and toJsonArray both report it as "".
        if (!TextUtils.isEmpty(convertKey)) {
            this.convertKey = convertKey;
        }
        // -1 means the timestamp was not given, so the field keeps its default of -1.
        if (timestamp != -1) {
            this.timestamp = timestamp;
        }

        this.placeName = placeName;
        this.placeDetail = placeDetail;
        this.offlineFlag = offlineFlag;
    }

    /**
     * The timestamp stays at -1 and there is no place name or detail; the offline flag becomes 1
     * or 0.
     */
    public static LogRecord create(String spotId, int rssi, int batteryLevel, String clNumber, String logLatitude, String logLongitude, String lanradorId,
                                   String convertKey, String status, boolean isOfflineTimeStamp) {
        return LogRecord.createWithTimestamp(spotId, rssi, batteryLevel, clNumber, logLatitude, logLongitude, lanradorId, convertKey, status, -1, null, null, isOfflineTimeStamp);
    }

    public static LogRecord createWithTimestamp(String spotId, int rssi, int batteryLevel, String clNumber, String logLatitude, String logLongitude, String lanradorId,
                                                String convertKey, String status, long timestamp, String placeName, String placeDetail, boolean isOfflineTimeStamp) {
        return new LogRecord(spotId, rssi, batteryLevel, clNumber, logLatitude, logLongitude, lanradorId, convertKey, status, timestamp, placeName, placeDetail,
                ((isOfflineTimeStamp) ? 1 : 0));
    }

    /**
     * Takes the offline flag as a raw value; passing -1 leaves that column out of the JSON array.
     */
    public static LogRecord createWithOfflineCode(String spotId, int rssi, int batteryLevel, String clNumber, String logLatitude, String logLongitude, String lanradorId,
                                                  String convertKey, String status, long timestamp, String placeName, String placeDetail, int offlineFlag) {
        return new LogRecord(spotId, rssi, batteryLevel, clNumber, logLatitude, logLongitude, lanradorId, convertKey, status, timestamp, placeName, placeDetail, offlineFlag);
    }

    public String getLanradorId() {
        return lanradorId;
    }

    public void setSpotId(String spotId) {
        this.spotId = spotId;
    }

    public String getSpotId() {
        return spotId;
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

    public String getClNumber() {
        return clNumber;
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
        if (convertKey == null) return "";
        return convertKey;
    }

    public String getStatus() {
        return status;
    }

    public String getPlaceName() {
        return placeName;
    }

    public String getPlaceDetail() {
        return placeDetail;
    }

    public int getOfflineFlag() {
        return offlineFlag;
    }

    /**
     * Gives 9 columns, or 10 when the offline flag is set; the receiver reads them by position,
     * and the timestamp and place fields are not sent.
     */
    public JSONArray toJsonArray() {
        JSONArray arr = new JSONArray();
        arr.put(lanradorId);
        arr.put(spotId);
        arr.put(rssi);
        arr.put(batteryLevel);
        arr.put(clNumber);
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
