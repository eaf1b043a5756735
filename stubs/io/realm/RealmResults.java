// Stand-in for the Realm library, written for this project because Realm's native engine can't run on the JVM.
package io.realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * The managed objects a query found, in table order.
 */
public class RealmResults<E extends RealmModel> extends ArrayList<E> {
    private final Realm realm;
    private final Class<E> clazz;

    /**
     * As an ArrayList this accepts add and remove; Realm's RealmResults throws
     * UnsupportedOperationException.
     */
    RealmResults(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public boolean isValid() {
        return !realm.isClosed();
    }

    /**
     * Removes these objects from their table and empties the results. Returns false when there was
     * nothing to delete.
     */
    public boolean deleteAllFromRealm() {
        realm.checkIsInTransaction();
        if (isEmpty()) {
            return false;
        }
        Set<RealmModel> rows = Collections.newSetFromMap(new IdentityHashMap<RealmModel, Boolean>());
        rows.addAll(this);
        synchronized (realm.store) {
            realm.table(clazz).removeIf(rows::contains);
        }
        clear();
        return true;
    }
}
