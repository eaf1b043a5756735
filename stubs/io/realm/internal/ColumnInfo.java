// Stand-in for the Realm library, written for this project because Realm's native engine can't run on the JVM.
package io.realm.internal;

/**
 * What a proxy knows of its stored class; the stand-in needs only the primary key field.
 */
public abstract class ColumnInfo {
    private final String primaryKey;

    protected ColumnInfo(OsObjectSchemaInfo schemaInfo) {
        this.primaryKey = schemaInfo.getPrimaryKey();
    }

    /**
     * The primary key field, or null when the class has none.
     */
    public String getPrimaryKey() {
        return primaryKey;
    }
}
