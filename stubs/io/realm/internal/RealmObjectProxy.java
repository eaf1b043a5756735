// Stand-in for the Realm library, written for this project because Realm's native engine can't run on the JVM.
package io.realm.internal;

import io.realm.BaseRealm;
import io.realm.RealmModel;

/**
 * Implemented by the generated proxy classes, whose instances are the managed objects.
 */
public interface RealmObjectProxy extends RealmModel {

    /**
     * Called from the model's constructor: takes the Realm from BaseRealm.objectContext.
     */
    void realm$injectObjectContext();

    /**
     * Realm's own interface has realmGet$proxyState in this place.
     */
    BaseRealm realm$getRealm();

    /**
     * A detached copy made by copyFromRealm, with the depth it was made at.
     */
    class CacheData<E extends RealmModel> {
        public final int minDepth;
        public final E object;

        public CacheData(int minDepth, E object) {
            this.minDepth = minDepth;
            this.object = object;
        }
    }
}
