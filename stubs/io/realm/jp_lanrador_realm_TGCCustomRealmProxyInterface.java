// Stand-in for Realm's generated proxy code, written for this project because Realm's native engine can't run on the JVM.
package io.realm;

/**
 * The accessors of the fields stored in "TGCCustom", which the model overrides.
 */
public interface jp_lanrador_realm_TGCCustomRealmProxyInterface {
    String realmGet$spotid();

    void realmSet$spotid(String value);

    String realmGet$entityNumber();

    void realmSet$entityNumber(String value);

    String realmGet$customid();

    void realmSet$customid(String value);
}
