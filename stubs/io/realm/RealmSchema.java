// Stand-in for the Realm library, written for this project because Realm's native engine can't run on the JVM.
package io.realm;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmProxyMediator;

import java.util.HashMap;
import java.util.Map;

/**
 * The schema of one store: the column info the mediator makes for each model class, and the class
 * descriptions a migration creates.
 */
public class RealmSchema {
    private final RealmProxyMediator mediator;
    private final OsSchemaInfo schemaInfo;
    private final Map<Class<? extends RealmModel>, ColumnInfo> columnInfos = new HashMap<>();
    private final Map<String, RealmObjectSchema> classes = new HashMap<>();

    RealmSchema(RealmProxyMediator mediator) {
        this.mediator = mediator;
        this.schemaInfo = new OsSchemaInfo(mediator.getExpectedObjectSchemaInfoMap().values());
    }

    public synchronized RealmObjectSchema create(String className) {
        RealmObjectSchema objectSchema = new RealmObjectSchema();
        // An existing name is replaced here; Realm throws IllegalArgumentException instead.
        classes.put(className, objectSchema);
        return objectSchema;
    }

    /**
     * Null when no class of that name was created.
     */
    public synchronized RealmObjectSchema get(String className) {
        return classes.get(className);
    }

    synchronized ColumnInfo getColumnInfo(Class<? extends RealmModel> clazz) {
        ColumnInfo columnInfo = columnInfos.get(clazz);
        if (columnInfo == null) {
            columnInfo = mediator.createColumnInfo(clazz, schemaInfo);
            columnInfos.put(clazz, columnInfo);
        }
        return columnInfo;
    }
}
