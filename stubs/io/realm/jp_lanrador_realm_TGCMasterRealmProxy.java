// Stand-in for Realm's generated proxy code (the proxy of MasterRecord, stored as "TGCMaster"), written for this
// project because Realm's native engine can't run on the JVM.
package io.realm;

import android.util.JsonReader;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import jp.lanrador.realm.MasterRecord;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A managed MasterRecord: an instance of this class kept in a table of the in-memory store, its values in
 * the model's own fields. The static methods are what the mediator calls for MasterRecord.
 */
public class jp_lanrador_realm_TGCMasterRealmProxy extends MasterRecord implements RealmObjectProxy {

    static final class TGCMasterColumnInfo extends ColumnInfo {
        TGCMasterColumnInfo(OsSchemaInfo schemaInfo) {
            super(schemaInfo.getObjectSchemaInfo("TGCMaster"));
        }
    }

    // Set by realm$injectObjectContext while the model's constructor runs; no initializer, so it stays set.
    private BaseRealm realm;

    jp_lanrador_realm_TGCMasterRealmProxy() {
    }

    @Override
    public void realm$injectObjectContext() {
        realm = BaseRealm.objectContext.get().getRealm();
    }

    @Override
    public BaseRealm realm$getRealm() {
        return realm;
    }

    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        // Only the table name and key field are declared here; Realm's proxy also lists each
        // stored property.
        return new OsObjectSchemaInfo("TGCMaster", "identifier");
    }

    public static TGCMasterColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new TGCMasterColumnInfo(schemaInfo);
    }

    public static MasterRecord copyOrUpdate(Realm realm, TGCMasterColumnInfo columnInfo, MasterRecord object, boolean update, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // flags is ignored here, unlike Realm, whose proxy applies the import flags when writing
        // fields.
        return realm.copyOrUpdate(columnInfo, object, update, cache);
    }

    public static long insert(Realm realm, MasterRecord object, Map<RealmModel, Long> cache) {
        return realm.insert(columnInfo(realm), object, false, cache);
    }

    public static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        while (objects.hasNext()) {
            insert(realm, (MasterRecord) objects.next(), cache);
        }
    }

    public static long insertOrUpdate(Realm realm, MasterRecord object, Map<RealmModel, Long> cache) {
        return realm.insert(columnInfo(realm), object, true, cache);
    }

    public static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        while (objects.hasNext()) {
            insertOrUpdate(realm, (MasterRecord) objects.next(), cache);
        }
    }

    public static MasterRecord createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update) throws JSONException {
        return realm.createOrUpdateUsingJsonObject(columnInfo(realm), new MasterRecord(), json, update);
    }

    public static MasterRecord createUsingJsonStream(Realm realm, JsonReader reader) throws IOException {
        return realm.createUsingJsonStream(columnInfo(realm), new MasterRecord(), reader);
    }

    public static MasterRecord createDetachedCopy(MasterRecord realmObject, int currentDepth, int maxDepth, Map<RealmModel, CacheData<RealmModel>> cache) {
        return Realm.createDetachedCopy(realmObject, new MasterRecord(), currentDepth, maxDepth, cache);
    }

    private static ColumnInfo columnInfo(Realm realm) {
        return realm.getSchema().getColumnInfo(MasterRecord.class);
    }
}
