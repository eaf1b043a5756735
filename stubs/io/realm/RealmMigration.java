// Stand-in for the Realm library, written for this project because Realm's native engine can't run on the JVM.
package io.realm;

/**
 * Upgrades a stored schema from oldVersion to newVersion.
 */
public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
