/*
 * Stand-in for Google Play services' AdvertisingIdClient, which is not served by Maven Central and
 * needs the Play services app on the device. It gives no advertising ID unless a test's own call to
 * setAdvertisingId sets one.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

public class AdvertisingIdClient {
    private static volatile Info current;

    /**
     * Test hook: the ID (and tracking limit) the "device" reports from now on; null for none.
     */
    public static void setAdvertisingId(String id, boolean limitAdTracking) {
        current = id == null ? null : new Info(id, limitAdTracking);
    }

    public static Info getAdvertisingIdInfo(Context context) {
        return current;
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        public Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
