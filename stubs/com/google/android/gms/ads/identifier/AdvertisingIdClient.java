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
     * Test hook: the ID the "device" reports from now on; null for none.
     */
    public static void setAdvertisingId(String id) {
        current = id == null ? null : new Info(id);
    }

    /**
     * The context is ignored and there is no main-thread check; Play services throws there.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        return current;
    }

    public static final class Info {
        private final String id;

        public Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
