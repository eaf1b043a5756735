/*
 * Realm model of a device, keyed by iBeacon UUID, with a manufacturer id, plus a static cache
 * shared by all threads. getAll queries the table once, detaches the rows into a plain list and
 * keeps that list in smCache. Later calls return the cached list without querying. set replaces
 * the stored rows with the given list inside one transaction and points the cache at that list.
 * The cache goes back to null only when set fails.
 */
package jp.lanrador.realm;

import android.support.annotation.NonNull;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;
import io.realm.jp_lanrador_realm_AvailableDeviceRealmProxyInterface;

import java.util.Arrays;
import java.util.List;

import jp.lanrador.util.Logger;

public class AvailableDevice extends RealmObject implements jp_lanrador_realm_AvailableDeviceRealmProxyInterface {
    public String manufacturerId;
    @PrimaryKey public String iBeaconUuid;
    @Ignore private static volatile List<AvailableDevice> smCache = null;

    /**
     * Realm's generated proxy subclasses attach their object context here. Plain instances built
     * with new skip this step.
     */
    public AvailableDevice() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * The accessors below implement the generated proxy interface by reading and writing the
     * public fields directly.
     */
    @Override
    public String realmGet$manufacturerId() {
        return manufacturerId;
    }

    @Override
    public void realmSet$manufacturerId(String manufacturerId) {
        this.manufacturerId = manufacturerId;
    }

    @Override
    public String realmGet$iBeaconUuid() {
        return iBeaconUuid;
    }

    @Override
    public void realmSet$iBeaconUuid(String iBeaconUuid) {
        this.iBeaconUuid = iBeaconUuid;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(this.manufacturerId).append("|");
        builder.append(this.iBeaconUuid);
        return builder.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        if (!(o instanceof AvailableDevice)) return false;

        AvailableDevice c = (AvailableDevice)o;
        return ((this.manufacturerId != null && this.manufacturerId.equals(c.manufacturerId)) &&
                (this.iBeaconUuid != null && this.iBeaconUuid.equals(c.iBeaconUuid)));
    }

    /**
     * Returns null for a null realm or when the query throws. Once smCache is set, it is returned
     * as-is, so rows written to Realm other than through set are not seen until the cache is
     * reset. copyFromRealm detaches the objects, so the list can outlive this Realm instance.
     */
    public static List<AvailableDevice> getAll(Realm realm) {
        if (realm == null) return null;
        Logger.debug("AvailableDevice getAll check cache|" + (smCache == null ? "null" : Arrays.toString(smCache.toArray())));
        if (smCache != null) return smCache;
        try {
            RealmResults<AvailableDevice> results = realm.where(AvailableDevice.class).findAll();
            if (results != null) {
                Logger.debug("AvailableDevice getAll size|" + results.size());
                Logger.debug("AvailableDevice getAll read|" + Arrays.toString(results.toArray()));
                smCache = realm.copyFromRealm(results);
            }
            return smCache;
        } catch (Exception e) {
            Logger.info("", e);
        }
        return null;
    }

    public static void set(Realm realm, @NonNull List<AvailableDevice> devices) {
        if (realm == null) return;
        try {
            realm.beginTransaction();

            // デバイスリストをもとにQuery設定
            RealmQuery<AvailableDevice> availableDeviceRealmQuery = realm.where(AvailableDevice.class);
            // Each device adds NOT(manufacturerId == x AND iBeaconUuid == y), chained with AND, so
            // the query matches stored rows absent from the new list. For example, devices
            // [(A,u1)] leave every row except (A,u1) matched. An empty list adds no conditions, so
            // every stored row matches and is deleted.
            for (AvailableDevice device : devices) {
                availableDeviceRealmQuery
                        .not()
                        .beginGroup()
                        .equalTo("manufacturerId", device.manufacturerId)
                        .and()
                        .equalTo("iBeaconUuid", device.iBeaconUuid)
                        .endGroup()
                        .and();
            }

            // 保存されているデータから削除されたデータを抽出して削除
            RealmResults<AvailableDevice> results = availableDeviceRealmQuery.findAll();
            Logger.debug("AvailableDevice check deleted");
            for (AvailableDevice result : results) {
                Logger.debug("AvailableDevice set deleted|" + result);
            }
            results.deleteAllFromRealm();

            Logger.debug("AvailableDevice set size|" + devices.size());
            Logger.debug("AvailableDevice set write|" + Arrays.toString(devices.toArray()));
            // copyToRealmOrUpdate inserts or overwrites by the primary key iBeaconUuid. It is
            // skipped for an empty list.
            if (devices.size() > 0)
                realm.copyToRealmOrUpdate(devices);

            // The cache becomes the caller's own list object, so later changes the caller makes to
            // it show up in getAll. It is set before commit, and if commit throws, the catch
            // resets it to null.
            smCache = devices;

            realm.commitTransaction();
        } catch (Exception e) {
            Logger.info("", e);
            // Nothing of a failed write stays: the transaction is rolled back and the cache is
            // read again from Realm.
            if (realm.isInTransaction()) realm.cancelTransaction();
            smCache = null;
        }
    }
}
