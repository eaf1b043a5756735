// Stand-in for the Realm library, written for this project because Realm's native engine can't run on the JVM.
package io.realm;

/**
 * Implemented by every model class.
 */
public interface RealmModel {
}
