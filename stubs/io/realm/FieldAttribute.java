// Stand-in for the Realm library, written for this project because Realm's native engine can't run on the JVM.
package io.realm;

/**
 * Attributes of a field added through RealmObjectSchema.addField.
 */
public enum FieldAttribute {
    /**
     * Only PRIMARY_KEY exists here; Realm also has INDEXED and REQUIRED.
     */
    PRIMARY_KEY
}
