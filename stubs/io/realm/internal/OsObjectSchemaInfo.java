// Stand-in for the Realm library, written for this project because Realm's native engine can't run on the JVM.
package io.realm.internal;

/**
 * The schema of one stored class as a generated proxy declares it: its table name and its
 * primary key field (null when it has none).
 */
public class OsObjectSchemaInfo {
    private final String className;
    private final String primaryKey;

    public OsObjectSchemaInfo(String className, String primaryKey) {
        this.className = className;
        this.primaryKey = primaryKey;
    }

    public String getClassName() {
        return className;
    }

    public String getPrimaryKey() {
        return primaryKey;
    }
}
