package jp.lanrador.util;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Reads the device's advertising ID from Google Play services.
 */
public class AdvertisingIdProvider {
    /**
     * Blocks, so it must not run on the main thread. Returns null when the ID can't be had.
     */
    public static String getAdvertisingId(Context context) {
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            // A null info also yields null.
            return info == null ? null : info.getId();
        } catch (Exception e) {
            Logger.debug("", e);
            return null;
        }
    }
}
