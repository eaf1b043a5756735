/*
 * Holds one saved location as latitude and longitude text together with the millisecond time it
 * was saved; values are set once in the constructor and only the coordinates are readable.
 */
package jp.lanrador.gps;

public class GpsInfo {
    private long timestamp;
    private String latitude;
    private String longitude;

    public GpsInfo(long timestamp, String latitude, String longitude) {
        this.timestamp = timestamp;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }
}
