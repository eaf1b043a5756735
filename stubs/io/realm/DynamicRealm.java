// Stand-in for the Realm library, written for this project because Realm's native engine can't run on the JVM.
package io.realm;

/**
 * The Realm a migration receives (its schema through getSchema). A store is made in memory at the
 * configured schema version, so there is never an older schema to migrate and nothing opens one.
 */
public class DynamicRealm extends BaseRealm {

    DynamicRealm(RealmConfiguration configuration) {
        super(configuration);
    }
}
