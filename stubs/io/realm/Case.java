// Stand-in for the Realm library, written for this project because Realm's native engine can't run on the JVM.
package io.realm;

/**
 * Whether RealmQuery.equalTo compares strings with or without case.
 */
public enum Case {
    SENSITIVE,
    INSENSITIVE
}
