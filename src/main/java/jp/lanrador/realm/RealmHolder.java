/*
 * Pairs a Realm with the wall-clock time in milliseconds when it was set. The timestamp stays 0
 * until the first setRealm.
 */
package jp.lanrador.realm;

import io.realm.Realm;

public class RealmHolder {
    private Realm realm;
    private long timestamp = 0;

    public void setRealm(Realm realm) {
        this.realm = realm;
        timestamp = System.currentTimeMillis();
    }

    public Realm getRealm() {
        return realm;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
