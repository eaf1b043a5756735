/*
 * Routes each persistence operation for four model classes (SpotDivision, AvailableDevice,
 * MasterRecord and SpotCustomId) to static methods on a matching proxy class. Every dispatching
 * method first settles on a Class: either the one passed in, or the object's own class, stepping
 * up to the superclass when the object is a RealmObjectProxy. It then tests that class with equals
 * in a fixed chain and throws getMissingProxyClassException when nothing matches. The only shared
 * state is the unmodifiable MODEL_CLASSES set, built once in the static block. The other methods
 * build their results per call, apart from the per-call caches handed down to the proxies.
 */
package io.realm;

import android.util.JsonReader;

import io.realm.annotations.RealmModule;
import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.Row;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.lanrador.realm.AvailableDevice;
import jp.lanrador.realm.MasterRecord;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each method below repeats the same four-way chain. A new model class needs an entry in
 * MODEL_CLASSES, in the schema map and in every chain, including both halves of the batch insert
 * methods. A class left out of any chain reaches getMissingProxyClassException at run time rather
 * than failing to compile.
 */
@RealmModule
class RealmLibraryModuleMediator extends RealmProxyMediator {

    /**
     * Holds the four model classes. It is wrapped with Collections.unmodifiableSet, so
     * getModelClasses can hand out the same instance to every caller without any caller adding or
     * removing entries.
     */
    private static final Set<Class<? extends RealmModel>> MODEL_CLASSES;
    static {
        // The initial capacity of 4 matches the four classes added below.
        Set<Class<? extends RealmModel>> modelClasses = new HashSet<Class<? extends RealmModel>>(4);
        modelClasses.add(jp.lanrador.realm.SpotDivision.class);
        modelClasses.add(jp.lanrador.realm.AvailableDevice.class);
        modelClasses.add(jp.lanrador.realm.MasterRecord.class);
        modelClasses.add(jp.lanrador.realm.SpotCustomId.class);
        MODEL_CLASSES = Collections.unmodifiableSet(modelClasses);
    }

    /**
     * Builds a fresh HashMap on every call, keyed by model class. Each key is paired with the
     * expected schema info from its proxy, so SpotDivision pairs with the TGCUnusable proxy's
     * schema.
     */
    @Override
    public Map<Class<? extends RealmModel>, OsObjectSchemaInfo> getExpectedObjectSchemaInfoMap() {
        Map<Class<? extends RealmModel>, OsObjectSchemaInfo> infoMap = new HashMap<Class<? extends RealmModel>, OsObjectSchemaInfo>(4);
        infoMap.put(jp.lanrador.realm.SpotDivision.class, io.realm.jp_lanrador_realm_TGCUnusableRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(jp.lanrador.realm.AvailableDevice.class, io.realm.jp_lanrador_realm_AvailableDeviceRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(jp.lanrador.realm.MasterRecord.class, io.realm.jp_lanrador_realm_TGCMasterRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(jp.lanrador.realm.SpotCustomId.class, io.realm.jp_lanrador_realm_TGCCustomRealmProxy.getExpectedObjectSchemaInfo());
        return infoMap;
    }

    @Override
    public ColumnInfo createColumnInfo(Class<? extends RealmModel> clazz, OsSchemaInfo schemaInfo) {
        // checkClass runs before the chain, so its own checks on clazz take effect before any
        // proxy's createColumnInfo is reached.
        checkClass(clazz);

        if (clazz.equals(jp.lanrador.realm.SpotDivision.class)) {
            return io.realm.jp_lanrador_realm_TGCUnusableRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(jp.lanrador.realm.AvailableDevice.class)) {
            return io.realm.jp_lanrador_realm_AvailableDeviceRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(jp.lanrador.realm.MasterRecord.class)) {
            return io.realm.jp_lanrador_realm_TGCMasterRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(jp.lanrador.realm.SpotCustomId.class)) {
            return io.realm.jp_lanrador_realm_TGCCustomRealmProxy.createColumnInfo(schemaInfo);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Maps a model class to the stored class name, which need not equal the Java simple name:
     * SpotDivision gives "TGCUnusable" and MasterRecord gives "TGCMaster". These strings must stay
     * the exact inverse of getClazzImpl, or a name written here will not resolve back to its
     * class.
     */
    @Override
    public String getSimpleClassNameImpl(Class<? extends RealmModel> clazz) {
        checkClass(clazz);

        if (clazz.equals(jp.lanrador.realm.SpotDivision.class)) {
            return "TGCUnusable";
        } else if (clazz.equals(jp.lanrador.realm.AvailableDevice.class)) {
            return "AvailableDevice";
        } else if (clazz.equals(jp.lanrador.realm.MasterRecord.class)) {
            return "TGCMaster";
        } else if (clazz.equals(jp.lanrador.realm.SpotCustomId.class)) {
            return "TGCCustom";
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * The inverse of getSimpleClassNameImpl. For example, "TGCCustom" returns SpotCustomId.
     * Matching uses String.equals, so case and spelling must be exact, and any other string
     * reaches the missing-proxy exception with the name rather than a class.
     */
    @Override
    public Class<? extends RealmModel> getClazzImpl(String className) {
        checkClassName(className);

        if (className.equals("TGCUnusable")) {
            return jp.lanrador.realm.SpotDivision.class;
        } else if (className.equals("AvailableDevice")) {
            return jp.lanrador.realm.AvailableDevice.class;
        } else if (className.equals("TGCMaster")) {
            return jp.lanrador.realm.MasterRecord.class;
        } else if (className.equals("TGCCustom")) {
            return jp.lanrador.realm.SpotCustomId.class;
        } else {
            throw getMissingProxyClassException(className);
        }
    }

    /**
     * Uses isAssignableFrom rather than equals, so a subclass of AvailableDevice or MasterRecord,
     * such as a proxy subclass, also reports true. SpotDivision and SpotCustomId report false.
     * There is no checkClass call and no missing-proxy exception here, so any unknown class simply
     * yields false.
     */
    @Override
    public boolean hasPrimaryKeyImpl(Class<? extends RealmModel> clazz) {
        return AvailableDevice.class.isAssignableFrom(clazz) || MasterRecord.class.isAssignableFrom(clazz);
    }

    @Override
    public <E extends RealmModel> E newInstance(Class<E> clazz, Object baseRealm, Row row, ColumnInfo columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
        // Reads the object context once and fills it with the realm, row, column info,
        // default-value flag and excluded fields before the proxy is constructed. The values set
        // here are therefore in place while the constructor below runs.
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        try {
            objectContext.set((BaseRealm) baseRealm, row, columnInfo, acceptDefaultValue, excludeFields);
            // checkClass runs after the context is filled. If it throws, the finally block still
            // clears the context.
            checkClass(clazz);

            if (clazz.equals(jp.lanrador.realm.SpotDivision.class)) {
                return clazz.cast(new io.realm.jp_lanrador_realm_TGCUnusableRealmProxy());
            } else if (clazz.equals(jp.lanrador.realm.AvailableDevice.class)) {
                return clazz.cast(new io.realm.jp_lanrador_realm_AvailableDeviceRealmProxy());
            } else if (clazz.equals(jp.lanrador.realm.MasterRecord.class)) {
                return clazz.cast(new io.realm.jp_lanrador_realm_TGCMasterRealmProxy());
            } else if (clazz.equals(jp.lanrador.realm.SpotCustomId.class)) {
                return clazz.cast(new io.realm.jp_lanrador_realm_TGCCustomRealmProxy());
            } else {
                throw getMissingProxyClassException(clazz);
            }
        } finally {
            // Runs on every exit, including the missing-proxy throw, so the realm, row and column
            // info set above do not remain in the context after this call.
            objectContext.clear();
        }
    }

    /**
     * Returns the shared unmodifiable set, not a copy; identity is the same on every call.
     */
    @Override
    public Set<Class<? extends RealmModel>> getModelClasses() {
        return MODEL_CLASSES;
    }

    @Override
    public <E extends RealmModel> E copyOrUpdate(Realm realm, E obj, boolean update, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<E> clazz = (Class<E>) ((obj instanceof RealmObjectProxy) ? obj.getClass().getSuperclass() : obj.getClass());

        // For a managed MasterRecord proxy, getSuperclass yields MasterRecord, so the TGCMaster
        // proxy branch is taken. Each branch looks up that class's ColumnInfo from
        // realm.getSchema() and casts it to the proxy's own ColumnInfo subtype. The update flag,
        // cache and flags are forwarded unchanged.
        if (clazz.equals(jp.lanrador.realm.SpotDivision.class)) {
            return clazz.cast(io.realm.jp_lanrador_realm_TGCUnusableRealmProxy.copyOrUpdate(realm, (io.realm.jp_lanrador_realm_TGCUnusableRealmProxy.TGCUnusableColumnInfo) realm.getSchema().getColumnInfo(jp.lanrador.realm.SpotDivision.class), (jp.lanrador.realm.SpotDivision) obj, update, cache, flags));
        } else if (clazz.equals(jp.lanrador.realm.AvailableDevice.class)) {
            return clazz.cast(io.realm.jp_lanrador_realm_AvailableDeviceRealmProxy.copyOrUpdate(realm, (io.realm.jp_lanrador_realm_AvailableDeviceRealmProxy.AvailableDeviceColumnInfo) realm.getSchema().getColumnInfo(jp.lanrador.realm.AvailableDevice.class), (jp.lanrador.realm.AvailableDevice) obj, update, cache, flags));
        } else if (clazz.equals(jp.lanrador.realm.MasterRecord.class)) {
            return clazz.cast(io.realm.jp_lanrador_realm_TGCMasterRealmProxy.copyOrUpdate(realm, (io.realm.jp_lanrador_realm_TGCMasterRealmProxy.TGCMasterColumnInfo) realm.getSchema().getColumnInfo(jp.lanrador.realm.MasterRecord.class), (jp.lanrador.realm.MasterRecord) obj, update, cache, flags));
        } else if (clazz.equals(jp.lanrador.realm.SpotCustomId.class)) {
            return clazz.cast(io.realm.jp_lanrador_realm_TGCCustomRealmProxy.copyOrUpdate(realm, (io.realm.jp_lanrador_realm_TGCCustomRealmProxy.TGCCustomColumnInfo) realm.getSchema().getColumnInfo(jp.lanrador.realm.SpotCustomId.class), (jp.lanrador.realm.SpotCustomId) obj, update, cache, flags));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Resolves the model class the same way as copyOrUpdate, then returns whatever long the
     * matching proxy's insert returns. The caller's cache is passed straight through, so repeated
     * calls with one map share entries.
     */
    @Override
    public long insert(Realm realm, RealmModel object, Map<RealmModel, Long> cache) {
        Class<?> clazz = (object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass();

        if (clazz.equals(jp.lanrador.realm.SpotDivision.class)) {
            return io.realm.jp_lanrador_realm_TGCUnusableRealmProxy.insert(realm, (jp.lanrador.realm.SpotDivision) object, cache);
        } else if (clazz.equals(jp.lanrador.realm.AvailableDevice.class)) {
            return io.realm.jp_lanrador_realm_AvailableDeviceRealmProxy.insert(realm, (jp.lanrador.realm.AvailableDevice) object, cache);
        } else if (clazz.equals(jp.lanrador.realm.MasterRecord.class)) {
            return io.realm.jp_lanrador_realm_TGCMasterRealmProxy.insert(realm, (jp.lanrador.realm.MasterRecord) object, cache);
        } else if (clazz.equals(jp.lanrador.realm.SpotCustomId.class)) {
            return io.realm.jp_lanrador_realm_TGCCustomRealmProxy.insert(realm, (jp.lanrador.realm.SpotCustomId) object, cache);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * An empty collection does nothing: the iterator has no first element, so no proxy is called
     * and the fresh cache is discarded.
     */
    @Override
    public void insert(Realm realm, Collection<? extends RealmModel> objects) {
        Iterator<? extends RealmModel> iterator = objects.iterator();
        RealmModel object = null;
        // One cache spans the whole batch and is sized to the collection. The first object and the
        // remaining ones are inserted against the same map.
        Map<RealmModel, Long> cache = new HashMap<RealmModel, Long>(objects.size());
        if (iterator.hasNext()) {
            // the class of the first object selects the proxy used for the remaining ones
            object = iterator.next();
            // Only the first object's class is resolved here; later objects are never
            // class-checked in this method.
            Class<?> clazz = (object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass();

            if (clazz.equals(jp.lanrador.realm.SpotDivision.class)) {
                io.realm.jp_lanrador_realm_TGCUnusableRealmProxy.insert(realm, (jp.lanrador.realm.SpotDivision) object, cache);
            } else if (clazz.equals(jp.lanrador.realm.AvailableDevice.class)) {
                io.realm.jp_lanrador_realm_AvailableDeviceRealmProxy.insert(realm, (jp.lanrador.realm.AvailableDevice) object, cache);
            } else if (clazz.equals(jp.lanrador.realm.MasterRecord.class)) {
                io.realm.jp_lanrador_realm_TGCMasterRealmProxy.insert(realm, (jp.lanrador.realm.MasterRecord) object, cache);
            } else if (clazz.equals(jp.lanrador.realm.SpotCustomId.class)) {
                io.realm.jp_lanrador_realm_TGCCustomRealmProxy.insert(realm, (jp.lanrador.realm.SpotCustomId) object, cache);
            } else {
                // An unknown first class throws before any element is inserted.
                throw getMissingProxyClassException(clazz);
            }
            // The remaining objects are handed over by passing the same iterator, already advanced
            // past the first element. The proxy therefore continues from the second object onward,
            // and the first is not inserted twice.
            if (iterator.hasNext()) {
                if (clazz.equals(jp.lanrador.realm.SpotDivision.class)) {
                    io.realm.jp_lanrador_realm_TGCUnusableRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(jp.lanrador.realm.AvailableDevice.class)) {
                    io.realm.jp_lanrador_realm_AvailableDeviceRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(jp.lanrador.realm.MasterRecord.class)) {
                    io.realm.jp_lanrador_realm_TGCMasterRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(jp.lanrador.realm.SpotCustomId.class)) {
                    io.realm.jp_lanrador_realm_TGCCustomRealmProxy.insert(realm, iterator, cache);
                } else {
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    /**
     * Same dispatch as the single insert, but to each proxy's insertOrUpdate. The long result and
     * the caller-supplied cache are passed through unchanged.
     */
    @Override
    public long insertOrUpdate(Realm realm, RealmModel obj, Map<RealmModel, Long> cache) {
        Class<?> clazz = (obj instanceof RealmObjectProxy) ? obj.getClass().getSuperclass() : obj.getClass();

        if (clazz.equals(jp.lanrador.realm.SpotDivision.class)) {
            return io.realm.jp_lanrador_realm_TGCUnusableRealmProxy.insertOrUpdate(realm, (jp.lanrador.realm.SpotDivision) obj, cache);
        } else if (clazz.equals(jp.lanrador.realm.AvailableDevice.class)) {
            return io.realm.jp_lanrador_realm_AvailableDeviceRealmProxy.insertOrUpdate(realm, (jp.lanrador.realm.AvailableDevice) obj, cache);
        } else if (clazz.equals(jp.lanrador.realm.MasterRecord.class)) {
            return io.realm.jp_lanrador_realm_TGCMasterRealmProxy.insertOrUpdate(realm, (jp.lanrador.realm.MasterRecord) obj, cache);
        } else if (clazz.equals(jp.lanrador.realm.SpotCustomId.class)) {
            return io.realm.jp_lanrador_realm_TGCCustomRealmProxy.insertOrUpdate(realm, (jp.lanrador.realm.SpotCustomId) obj, cache);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Follows the same two-step pattern as the batch insert: first element alone, then the shared
     * iterator for the rest. An empty collection makes no proxy call.
     */
    @Override
    public void insertOrUpdate(Realm realm, Collection<? extends RealmModel> objects) {
        Iterator<? extends RealmModel> iterator = objects.iterator();
        RealmModel object = null;
        // A single cache, sized to the collection, is shared by the first-element call and the
        // iterator call below.
        Map<RealmModel, Long> cache = new HashMap<RealmModel, Long>(objects.size());
        if (iterator.hasNext()) {
            // the class of the first object selects the proxy used for the remaining ones
            object = iterator.next();
            // The class is resolved once from the first element; proxy instances resolve to their
            // superclass.
            Class<?> clazz = (object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass();

            if (clazz.equals(jp.lanrador.realm.SpotDivision.class)) {
                io.realm.jp_lanrador_realm_TGCUnusableRealmProxy.insertOrUpdate(realm, (jp.lanrador.realm.SpotDivision) object, cache);
            } else if (clazz.equals(jp.lanrador.realm.AvailableDevice.class)) {
                io.realm.jp_lanrador_realm_AvailableDeviceRealmProxy.insertOrUpdate(realm, (jp.lanrador.realm.AvailableDevice) object, cache);
            } else if (clazz.equals(jp.lanrador.realm.MasterRecord.class)) {
                io.realm.jp_lanrador_realm_TGCMasterRealmProxy.insertOrUpdate(realm, (jp.lanrador.realm.MasterRecord) object, cache);
            } else if (clazz.equals(jp.lanrador.realm.SpotCustomId.class)) {
                io.realm.jp_lanrador_realm_TGCCustomRealmProxy.insertOrUpdate(realm, (jp.lanrador.realm.SpotCustomId) object, cache);
            } else {
                throw getMissingProxyClassException(clazz);
            }
            // The iterator already sits past the first element, so the proxy's batch method picks
            // up from the second.
            if (iterator.hasNext()) {
                if (clazz.equals(jp.lanrador.realm.SpotDivision.class)) {
                    io.realm.jp_lanrador_realm_TGCUnusableRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(jp.lanrador.realm.AvailableDevice.class)) {
                    io.realm.jp_lanrador_realm_AvailableDeviceRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(jp.lanrador.realm.MasterRecord.class)) {
                    io.realm.jp_lanrador_realm_TGCMasterRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(jp.lanrador.realm.SpotCustomId.class)) {
                    io.realm.jp_lanrador_realm_TGCCustomRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else {
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    /**
     * checkClass runs before the chain. A JSONException raised inside the proxy propagates out
     * unchanged, and the update flag is forwarded as given.
     */
    @Override
    public <E extends RealmModel> E createOrUpdateUsingJsonObject(Class<E> clazz, Realm realm, JSONObject json, boolean update)
        throws JSONException {
        checkClass(clazz);

        if (clazz.equals(jp.lanrador.realm.SpotDivision.class)) {
            return clazz.cast(io.realm.jp_lanrador_realm_TGCUnusableRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(jp.lanrador.realm.AvailableDevice.class)) {
            return clazz.cast(io.realm.jp_lanrador_realm_AvailableDeviceRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(jp.lanrador.realm.MasterRecord.class)) {
            return clazz.cast(io.realm.jp_lanrador_realm_TGCMasterRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(jp.lanrador.realm.SpotCustomId.class)) {
            return clazz.cast(io.realm.jp_lanrador_realm_TGCCustomRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * The reader is handed to the proxy at its current position. An IOException from reading
     * propagates to the caller.
     */
    @Override
    public <E extends RealmModel> E createUsingJsonStream(Class<E> clazz, Realm realm, JsonReader reader)
        throws IOException {
        checkClass(clazz);

        if (clazz.equals(jp.lanrador.realm.SpotDivision.class)) {
            return clazz.cast(io.realm.jp_lanrador_realm_TGCUnusableRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(jp.lanrador.realm.AvailableDevice.class)) {
            return clazz.cast(io.realm.jp_lanrador_realm_AvailableDeviceRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(jp.lanrador.realm.MasterRecord.class)) {
            return clazz.cast(io.realm.jp_lanrador_realm_TGCMasterRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(jp.lanrador.realm.SpotCustomId.class)) {
            return clazz.cast(io.realm.jp_lanrador_realm_TGCCustomRealmProxy.createUsingJsonStream(realm, reader));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Unlike copyOrUpdate, there is no instanceof check here: the class is always taken from
     * getSuperclass. The object passed in must therefore be a proxy instance whose superclass is
     * one of the four models; otherwise the chain ends in the missing-proxy exception.
     */
    @Override
    public <E extends RealmModel> E createDetachedCopy(E realmObject, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        @SuppressWarnings("unchecked") Class<E> clazz = (Class<E>) realmObject.getClass().getSuperclass();

        if (clazz.equals(jp.lanrador.realm.SpotDivision.class)) {
            // The copy starts at depth 0 and is bounded by maxDepth. The cache map is passed
            // through so every branch shares the caller's map.
            return clazz.cast(io.realm.jp_lanrador_realm_TGCUnusableRealmProxy.createDetachedCopy((jp.lanrador.realm.SpotDivision) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(jp.lanrador.realm.AvailableDevice.class)) {
            return clazz.cast(io.realm.jp_lanrador_realm_AvailableDeviceRealmProxy.createDetachedCopy((jp.lanrador.realm.AvailableDevice) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(jp.lanrador.realm.MasterRecord.class)) {
            return clazz.cast(io.realm.jp_lanrador_realm_TGCMasterRealmProxy.createDetachedCopy((jp.lanrador.realm.MasterRecord) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(jp.lanrador.realm.SpotCustomId.class)) {
            return clazz.cast(io.realm.jp_lanrador_realm_TGCCustomRealmProxy.createDetachedCopy((jp.lanrador.realm.SpotCustomId) realmObject, 0, maxDepth, cache));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Each of the four models reports false. An unrecognised class throws rather than returning
     * false, which differs from hasPrimaryKeyImpl.
     */
    @Override
    public <E extends RealmModel> boolean isEmbedded(Class<E> clazz) {
        if (clazz.equals(jp.lanrador.realm.SpotDivision.class)) {
            return false;
        } else if (clazz.equals(jp.lanrador.realm.AvailableDevice.class)) {
            return false;
        } else if (clazz.equals(jp.lanrador.realm.MasterRecord.class)) {
            return false;
        } else if (clazz.equals(jp.lanrador.realm.SpotCustomId.class)) {
            return false;
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public <E extends RealmModel> void updateEmbeddedObject(Realm realm, E unmanagedSource, E managedTarget, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // Every branch of this chain throws, so the method never completes normally. The class
        // comes from managedTarget's superclass, and unmanagedSource is not read.
        @SuppressWarnings("unchecked") Class<E> clazz = (Class<E>) managedTarget.getClass().getSuperclass();

        if (clazz.equals(jp.lanrador.realm.SpotDivision.class)) {
            // The name passed is the stored class name qualified with the package,
            // "jp.lanrador.realm.TGCUnusable", not the Java class name SpotDivision. The same
            // pattern holds for MasterRecord and SpotCustomId below.
            throw getNotEmbeddedClassException("jp.lanrador.realm.TGCUnusable");
        } else if (clazz.equals(jp.lanrador.realm.AvailableDevice.class)) {
            throw getNotEmbeddedClassException("jp.lanrador.realm.AvailableDevice");
        } else if (clazz.equals(jp.lanrador.realm.MasterRecord.class)) {
            throw getNotEmbeddedClassException("jp.lanrador.realm.TGCMaster");
        } else if (clazz.equals(jp.lanrador.realm.SpotCustomId.class)) {
            throw getNotEmbeddedClassException("jp.lanrador.realm.TGCCustom");
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Always returns the constant true, independent of any argument or state.
     */
    @Override
    public boolean transformerApplied() {
        return true;
    }
}
