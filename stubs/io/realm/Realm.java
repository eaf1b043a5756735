// Stand-in for the Realm library, written for this project because Realm's native engine can't run on the JVM.
package io.realm;

import android.content.Context;
import android.util.JsonReader;
import android.util.JsonToken;

import io.realm.internal.ColumnInfo;
import io.realm.internal.RealmObjectProxy;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance on the in-memory store of its configuration (see BaseRealm). The package-private
 * methods below do the work of the generated proxies' static methods.
 */
public class Realm extends BaseRealm {

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm(RealmConfiguration configuration) {
        super(configuration);
    }

    public static synchronized void init(Context context) {
        if (applicationContext == null) {
            applicationContext = context.getApplicationContext();
        }
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        // This gives a new instance on every call. Realm returns the thread's cached instance,
        // reference-counted until each caller closes it.
        return new Realm(configuration);
    }

    /**
     * In memory the only space to give back is the tables' unused capacity.
     */
    public static boolean compactRealm(RealmConfiguration configuration) {
        // This always returns true, even with other instances open; Realm returns false when
        // compaction cannot be done.
        Realm realm = new Realm(configuration);
        synchronized (realm.store) {
            for (List<RealmModel> table : realm.store.tables.values()) {
                ((ArrayList<RealmModel>) table).trimToSize();
            }
        }
        realm.close();
        return true;
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkIfValid();
        return new RealmQuery<>(this, clazz);
    }

    /**
     * Runs the transaction in a write transaction, committed when it returns and cancelled when it
     * throws.
     */
    public void executeTransaction(Transaction transaction) {
        // A null transaction fails with NullPointerException only after a transaction has begun
        // and been rolled back; Realm throws IllegalArgumentException before beginning.
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (RuntimeException | Error e) {
            if (isInTransaction()) {
                cancelTransaction();
            }
            throw e;
        }
    }

    public <E extends RealmModel> E createObject(Class<E> clazz) {
        checkIsInTransaction();
        synchronized (store) {
            // For a class with a primary key this adds a row with default values; Realm throws and
            // requires createObject(Class, primaryKeyValue).
            return addRow(clazz);
        }
    }

    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        // A null object ends in NullPointerException at object.getClass(); Realm throws
        // IllegalArgumentException.
        return copyToRealmOrUpdate(Collections.singletonList(object)).get(0);
    }

    /**
     * Each object's values go to the stored row with the same primary key, or to a new row.
     * Returns the managed objects.
     */
    public <E extends RealmModel> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> managed = new ArrayList<>();
        Map<RealmModel, RealmObjectProxy> cache = new HashMap<>();
        for (E object : objects) {
            if (!configuration.mediator.hasPrimaryKeyImpl(object.getClass())) {
                throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass());
            }
            managed.add(configuration.mediator.copyOrUpdate(this, object, true, cache, EnumSet.noneOf(ImportFlag.class)));
        }
        return managed;
    }

    /**
     * Unmanaged copies of managed objects, which stay usable after this Realm is closed.
     */
    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> realmObjects) {
        List<E> copies = new ArrayList<>();
        Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache = new HashMap<>();
        synchronized (store) {
            for (E object : realmObjects) {
                copies.add(configuration.mediator.createDetachedCopy(object, Integer.MAX_VALUE, cache));
            }
        }
        return copies;
    }

    /**
     * A new managed object of the model class, made by the mediator and added to its table. The
     * caller holds the store.
     */
    <E extends RealmModel> E addRow(Class<E> clazz) {
        E row = configuration.mediator.newInstance(clazz, this, null, null, false, Collections.<String>emptyList());
        table(clazz).add(row);
        return row;
    }

    /**
     * The row of the class whose field equals value, or null. The caller holds the store.
     */
    RealmModel find(Class<?> modelClass, String fieldName, Object value) {
        for (RealmModel row : table(modelClass)) {
            if (Objects.equals(value(row, fieldName), value)) {
                return row;
            }
        }
        return null;
    }

    /**
     * The object's values copied to the row with its primary key (only when update is set; a
     * taken key throws otherwise) or to a new row. An object already managed here is returned as is.
     */
    @SuppressWarnings("unchecked")
    <E extends RealmModel> E copyOrUpdate(ColumnInfo columnInfo, E object, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        checkIsInTransaction();
        if (object instanceof RealmObjectProxy && ((RealmObjectProxy) object).realm$getRealm().store == store) {
            return object;
        }
        RealmObjectProxy cached = cache.get(object);
        if (cached != null) {
            return (E) cached;
        }
        Class<E> clazz = (Class<E>) modelClass(object);
        String primaryKey = columnInfo.getPrimaryKey();
        synchronized (store) {
            E row = primaryKey == null ? null : (E) find(clazz, primaryKey, value(object, primaryKey));
            if (row != null && !update) {
                throw new IllegalArgumentException("Primary key value already exists: " + value(object, primaryKey));
            }
            if (row == null) {
                row = addRow(clazz);
            }
            setValues(row, values(object));
            cache.put(object, (RealmObjectProxy) row);
            return row;
        }
    }

    /**
     * As copyOrUpdate, returning the row's position in its table instead of the managed object.
     */
    long insert(ColumnInfo columnInfo, RealmModel object, boolean update, Map<RealmModel, Long> cache) {
        Long cached = cache.get(object);
        if (cached != null) {
            return cached;
        }
        RealmModel row = copyOrUpdate(columnInfo, object, update, new HashMap<RealmModel, RealmObjectProxy>());
        long position;
        synchronized (store) {
            position = table(modelClass(row)).indexOf(row);
        }
        cache.put(object, position);
        return position;
    }

    /**
     * The JSON's fields set on the row with the same primary key (when update is set), or on the
     * given unmanaged object then copied to a new row. Fields not in the JSON keep their values.
     */
    @SuppressWarnings("unchecked")
    <E extends RealmModel> E createOrUpdateUsingJsonObject(ColumnInfo columnInfo, E object, JSONObject json, boolean update) throws JSONException {
        checkIsInTransaction();
        String primaryKey = columnInfo.getPrimaryKey();
        synchronized (store) {
            E row = null;
            if (update && primaryKey != null && json.has(primaryKey)) {
                row = (E) find(object.getClass(), primaryKey, json.isNull(primaryKey) ? null : json.getString(primaryKey));
            }
            E target = row != null ? row : object;
            for (Field field : fields(object.getClass()).values()) {
                if (json.has(field.getName())) {
                    setText(target, field, json.isNull(field.getName()) ? null : json.getString(field.getName()));
                }
            }
            return row != null ? row : copyOrUpdate(columnInfo, object, false, new HashMap<RealmModel, RealmObjectProxy>());
        }
    }

    /**
     * Reads one JSON object into the given unmanaged object and copies it to a new row.
     */
    <E extends RealmModel> E createUsingJsonStream(ColumnInfo columnInfo, E object, JsonReader reader) throws IOException {
        Map<String, Field> fields = fields(object.getClass());
        reader.beginObject();
        while (reader.hasNext()) {
            Field field = fields.get(reader.nextName());
            if (field == null) {
                reader.skipValue();
            } else if (reader.peek() == JsonToken.NULL) {
                reader.nextNull();
                setText(object, field, null);
            } else {
                setText(object, field, reader.nextString());
            }
        }
        reader.endObject();
        return copyOrUpdate(columnInfo, object, false, new HashMap<RealmModel, RealmObjectProxy>());
    }

    /**
     * Sets a field from its JSON text: numbers as int or long, byte arrays from Base64.
     */
    private static void setText(Object row, Field field, String text) {
        Class<?> type = field.getType();
        try {
            if (text == null || type == String.class) {
                field.set(row, text);
            } else if (type == int.class) {
                field.setInt(row, Integer.parseInt(text));
            } else if (type == long.class) {
                field.setLong(row, Long.parseLong(text));
            } else {
                field.set(row, Base64.getDecoder().decode(text));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Copies a managed object's values into copy, an unmanaged instance of its model class; an
     * object met before at no greater depth gives its earlier copy.
     */
    @SuppressWarnings("unchecked")
    static <E extends RealmModel> E createDetachedCopy(E object, E copy, int currentDepth, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        if (currentDepth > maxDepth || object == null) {
            return null;
        }
        RealmObjectProxy.CacheData<RealmModel> cached = cache.get(object);
        if (cached != null && currentDepth >= cached.minDepth) {
            return (E) cached.object;
        }
        setValues(copy, values(object));
        cache.put(object, new RealmObjectProxy.CacheData<RealmModel>(currentDepth, copy));
        return copy;
    }
}
