// Stand-in for the Realm library, written for this project because Realm's native engine can't run on the JVM.
package io.realm;

import android.content.Context;

import io.realm.annotations.Ignore;
import io.realm.internal.ColumnInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Row;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * What Realm and DynamicRealm share: the in-memory store of their configuration's name and the
 * write transaction. A store holds one table (a list of managed objects) per stored class name;
 * the managed objects are the proxies the mediator makes, and their values stay in the model's
 * own fields. Reads and writes of a store synchronize on it; a write transaction also holds the
 * store's write lock, so writers on other threads wait as with Realm.
 */
public abstract class BaseRealm implements Closeable {

    /**
     * Set by the mediator's newInstance around the proxy's construction.
     */
    public static final ThreadLocal<RealmObjectContext> objectContext = ThreadLocal.withInitial(RealmObjectContext::new);

    static Context applicationContext;

    private static final Map<String, Store> stores = new HashMap<>();
    private static final Map<Class<?>, Map<String, Field>> persistedFields = new ConcurrentHashMap<>();

    final RealmConfiguration configuration;
    final Store store;
    private boolean closed;
    /**
     * The tables and every row's values at beginTransaction, for cancelTransaction; null outside a
     * write transaction.
     */
    private Map<String, List<RealmModel>> savedTables;
    private Map<RealmModel, Object[]> savedRows;

    BaseRealm(RealmConfiguration configuration) {
        this.configuration = configuration;
        synchronized (stores) {
            // Stores are keyed by name alone, so a second configuration with the same name but
            // other settings shares this store. Realm throws IllegalArgumentException for
            // differing configurations of one file.
            Store existing = stores.get(configuration.name);
            if (existing == null) {
                existing = new Store(new RealmSchema(configuration.mediator));
                stores.put(configuration.name, existing);
            }
            this.store = existing;
        }
    }

    public RealmSchema getSchema() {
        return store.schema;
    }

    public void beginTransaction() {
        checkIfValid();
        if (isInTransaction()) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        store.writeLock.lock();
        synchronized (store) {
            savedTables = new HashMap<>();
            // Identity keys keep each row's saved values apart, whatever equals the model classes
            // define.
            savedRows = new IdentityHashMap<>();
            for (Map.Entry<String, List<RealmModel>> table : store.tables.entrySet()) {
                savedTables.put(table.getKey(), new ArrayList<>(table.getValue()));
                for (RealmModel row : table.getValue()) {
                    savedRows.put(row, values(row));
                }
            }
        }
    }

    public void commitTransaction() {
        checkIsInTransaction();
        endTransaction();
    }

    /**
     * Puts back the tables and the values of their rows as they were at beginTransaction.
     */
    public void cancelTransaction() {
        checkIsInTransaction();
        synchronized (store) {
            store.tables.clear();
            store.tables.putAll(savedTables);
            for (Map.Entry<RealmModel, Object[]> row : savedRows.entrySet()) {
                setValues(row.getKey(), row.getValue());
            }
        }
        endTransaction();
    }

    public boolean isInTransaction() {
        return savedTables != null;
    }

    /**
     * As Realm closing its shared instance, an open write transaction is rolled back.
     */
    @Override
    public void close() {
        if (isInTransaction()) {
            cancelTransaction();
        }
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    private void endTransaction() {
        savedTables = null;
        savedRows = null;
        store.writeLock.unlock();
    }

    /**
     * This checks only for close. Realm also throws when an instance is used from a thread other
     * than the one that opened it.
     */
    void checkIfValid() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    void checkIsInTransaction() {
        if (!isInTransaction()) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    /**
     * The table of a model class, under the name the mediator gives it. The caller holds the store.
     */
    @SuppressWarnings("unchecked")
    List<RealmModel> table(Class<?> modelClass) {
        String name = configuration.mediator.getSimpleClassNameImpl((Class<? extends RealmModel>) modelClass);
        List<RealmModel> table = store.tables.get(name);
        if (table == null) {
            table = new ArrayList<>();
            store.tables.put(name, table);
        }
        return table;
    }

    /**
     * The model class of a managed (proxy) or unmanaged object.
     */
    static Class<?> modelClass(Object object) {
        return object instanceof RealmObjectProxy ? object.getClass().getSuperclass() : object.getClass();
    }

    /**
     * The stored fields of a model class by name: its instance fields that are not @Ignore.
     */
    static Map<String, Field> fields(Class<?> modelClass) {
        return persistedFields.computeIfAbsent(modelClass, clazz -> {
            Map<String, Field> fields = new LinkedHashMap<>();
            for (Field field : clazz.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !field.isAnnotationPresent(Ignore.class)) {
                    field.setAccessible(true);
                    fields.put(field.getName(), field);
                }
            }
            return fields;
        });
    }

    static Object value(Object row, String fieldName) {
        Field field = fields(modelClass(row)).get(fieldName);
        if (field == null) {
            throw new IllegalArgumentException("Field '" + fieldName + "' does not exist in " + modelClass(row).getSimpleName());
        }
        try {
            return field.get(row);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object[] values(Object row) {
        List<Object> values = new ArrayList<>();
        for (String fieldName : fields(modelClass(row)).keySet()) {
            values.add(value(row, fieldName));
        }
        return values.toArray();
    }

    static void setValues(Object row, Object[] values) {
        int i = 0;
        try {
            for (Field field : fields(modelClass(row)).values()) {
                field.set(row, values[i++]);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static final class Store {
        final Map<String, List<RealmModel>> tables = new HashMap<>();
        final ReentrantLock writeLock = new ReentrantLock();
        final RealmSchema schema;

        Store(RealmSchema schema) {
            this.schema = schema;
        }
    }

    /**
     * The Realm a proxy being constructed belongs to. The row and column info are not kept: a
     * managed object holds its values itself.
     */
    public static final class RealmObjectContext {
        private BaseRealm realm;

        /**
         * acceptDefaultValue and excludeFields are ignored along with row and columnInfo.
         */
        public void set(BaseRealm realm, Row row, ColumnInfo columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
            this.realm = realm;
        }

        public BaseRealm getRealm() {
            return realm;
        }

        public void clear() {
            realm = null;
        }
    }
}
