// Stand-in for Realm's generated proxy code (the proxy of SpotDivision, stored as "TGCUnusable"), written for this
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

import jp.lanrador.realm.SpotDivision;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A managed SpotDivision: an instance of this class kept in a table of the in-memory store, its values in
 * the model's own fields. The static methods are what the mediator calls for SpotDivision.
 */
public class jp_lanrador_realm_TGCUnusableRealmProxy extends SpotDivision implements RealmObjectProxy {

    static final class TGCUnusableColumnInfo extends ColumnInfo {
        TGCUnusableColumnInfo(OsSchemaInfo schemaInfo) {
            super(schemaInfo.getObjectSchemaInfo("TGCUnusable"));
        }
    }

    // Set by realm$injectObjectContext while the model's constructor runs; no initializer, so it stays set.
    private BaseRealm realm;

    jp_lanrador_realm_TGCUnusableRealmProxy() {
    }

    @Override
    public void realm$injectObjectContext() {
        // This keeps only the Realm. Realm's generated proxy also takes the row and column info
        // from the object context here, and builds its proxy state from them.
        realm = BaseRealm.objectContext.get().getRealm();
    }

    @Override
    public BaseRealm realm$getRealm() {
        return realm;
    }

    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return new OsObjectSchemaInfo("TGCUnusable", null);
    }

    public static TGCUnusableColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new TGCUnusableColumnInfo(schemaInfo);
    }

    /**
     * The flags are ignored here. Realm's generated proxy acts on them, e.g.
     * ImportFlag.CHECK_SAME_VALUES_BEFORE_SET skips writing fields whose values are unchanged.
     */
    public static SpotDivision copyOrUpdate(Realm realm, TGCUnusableColumnInfo columnInfo, SpotDivision object, boolean update, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        return realm.copyOrUpdate(columnInfo, object, update, cache);
    }

    public static long insert(Realm realm, SpotDivision object, Map<RealmModel, Long> cache) {
        return realm.insert(columnInfo(realm), object, false, cache);
    }

    public static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        while (objects.hasNext()) {
            insert(realm, (SpotDivision) objects.next(), cache);
        }
    }

    public static long insertOrUpdate(Realm realm, SpotDivision object, Map<RealmModel, Long> cache) {
        return realm.insert(columnInfo(realm), object, true, cache);
    }

    public static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        while (objects.hasNext()) {
            insertOrUpdate(realm, (SpotDivision) objects.next(), cache);
        }
    }

    public static SpotDivision createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update) throws JSONException {
        return realm.createOrUpdateUsingJsonObject(columnInfo(realm), new SpotDivision(), json, update);
    }

    public static SpotDivision createUsingJsonStream(Realm realm, JsonReader reader) throws IOException {
        return realm.createUsingJsonStream(columnInfo(realm), new SpotDivision(), reader);
    }

    public static SpotDivision createDetachedCopy(SpotDivision realmObject, int currentDepth, int maxDepth, Map<RealmModel, CacheData<RealmModel>> cache) {
        return Realm.createDetachedCopy(realmObject, new SpotDivision(), currentDepth, maxDepth, cache);
    }

    private static ColumnInfo columnInfo(Realm realm) {
        return realm.getSchema().getColumnInfo(SpotDivision.class);
    }
}
