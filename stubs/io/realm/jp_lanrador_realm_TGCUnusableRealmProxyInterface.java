// Stand-in for Realm's generated proxy code, written for this project because Realm's native engine can't run on the JVM.
package io.realm;

/**
 * The accessors of the fields stored in "TGCUnusable", which the model overrides.
 */
public interface jp_lanrador_realm_TGCUnusableRealmProxyInterface {
    String realmGet$spotid();

    void realmSet$spotid(String value);

    int realmGet$division();

    void realmSet$division(int value);
}
