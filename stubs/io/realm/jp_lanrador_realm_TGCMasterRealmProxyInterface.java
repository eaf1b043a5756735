// Stand-in for Realm's generated proxy code, written for this project because Realm's native engine can't run on the JVM.
package io.realm;

/**
 * The accessors of the fields stored in "TGCMaster", which the model overrides.
 */
public interface jp_lanrador_realm_TGCMasterRealmProxyInterface {
    String realmGet$identifier();

    void realmSet$identifier(String value);

    String realmGet$spotid();

    void realmSet$spotid(String value);

    String realmGet$entityNumber();

    void realmSet$entityNumber(String value);

    String realmGet$secFrame();

    void realmSet$secFrame(String value);

    String realmGet$type();

    void realmSet$type(String value);

    byte[] realmGet$details();

    void realmSet$details(byte[] value);

    String realmGet$rssi();

    void realmSet$rssi(String value);

    long realmGet$timestamp();

    void realmSet$timestamp(long value);
}
