// Stand-in for the Realm library, written for this project because Realm's native engine can't run on the JVM.
package io.realm;

/**
 * Base class of the models.
 */
public abstract class RealmObject implements RealmModel {
}
