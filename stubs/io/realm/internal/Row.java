// Stand-in for the Realm library, written for this project because Realm's native engine can't run on the JVM.
package io.realm.internal;

/**
 * A stored row. The stand-in keeps each row's values in its managed object, so nothing is passed
 * as a Row (newInstance gets null).
 */
public interface Row {
}
