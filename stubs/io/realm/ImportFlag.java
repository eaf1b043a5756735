// Stand-in for the Realm library, written for this project because Realm's native engine can't run on the JVM.
package io.realm;

/**
 * Flags passed through copyOrUpdate. None changes how the in-memory stand-in copies values, so
 * the set is always empty.
 */
public enum ImportFlag {
}
