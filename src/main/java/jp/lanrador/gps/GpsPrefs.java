/*
 * Keeps the latest location in the lanrador_pref shared preferences as one
 * "timestamp,latitude,longitude" string and reads it back only while it is fresh. apply writes to
 * disk asynchronously but updates the in-memory copy at once, so a loadGps right after saveGps
 * sees the new value.
 */
package jp.lanrador.gps;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class GpsPrefs {

    public static void saveGps(Context context, long timestamp, double latitude, double longitude) {
        SharedPreferences settings = context.getSharedPreferences("lanrador_pref", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();
        // Example: time 1000 with 35.5 and 139.25 is stored as "1000,35.5,139.25"; a double's
        // string form has no comma, so loadGps splits it into exactly three parts.
        editor.putString("gps_info", timestamp + "," + latitude + "," + longitude);
        editor.apply();
    }

    public static void clearGps(Context context) {
        SharedPreferences settings = context.getSharedPreferences("lanrador_pref", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();
        editor.remove("gps_info");
        editor.apply();
    }

    public static GpsInfo loadGps(Context context) {
        SharedPreferences settings = context.getSharedPreferences("lanrador_pref", Context.MODE_PRIVATE);
        final String gps_info = settings.getString("gps_info", null);
        if (TextUtils.isEmpty(gps_info)) {
            return null;
        } else {
            try {
                // Fewer than three parts or a non-numeric timestamp throws and is caught below,
                // giving null as if nothing were saved.
                String[] split = gps_info.split(",");
                long timestamp = Long.valueOf(split[0]);
                String latitude = split[1];
                String longitude = split[2];
                // A stored location is only used within one minute of being saved
                if (System.currentTimeMillis() - timestamp < 0 || System.currentTimeMillis() - timestamp > 60 * 1000) {
                    return null;
                }
                return new GpsInfo(timestamp, latitude, longitude);
            } catch (Exception e) {
                return null;
            }
        }
    }
}
