// Stand-in for the Realm library, written for this project because Realm's native engine can't run on the JVM.
package io.realm;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The description of one class that a migration edits: its fields and primary key. Rows are
 * stored by model class, so the description does not change how they are stored.
 */
public class RealmObjectSchema {
    private final Map<String, Class<?>> fields = new LinkedHashMap<>();
    private String primaryKey;

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        // A repeated name replaces the field here; Realm throws instead.
        fields.put(fieldName, fieldType);
        if (Arrays.asList(attributes).contains(FieldAttribute.PRIMARY_KEY)) {
            primaryKey = fieldName;
        }
        return this;
    }

    public RealmObjectSchema removeField(String fieldName) {
        fields.remove(fieldName);
        if (fieldName.equals(primaryKey)) {
            primaryKey = null;
        }
        return this;
    }

    public RealmObjectSchema addPrimaryKey(String fieldName) {
        primaryKey = fieldName;
        return this;
    }
}
