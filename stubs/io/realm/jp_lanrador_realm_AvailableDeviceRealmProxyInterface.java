// Stand-in for Realm's generated proxy code, written for this project because Realm's native engine can't run on the JVM.
package io.realm;

/**
 * The accessors of the fields stored in "AvailableDevice", which the model overrides.
 */
public interface jp_lanrador_realm_AvailableDeviceRealmProxyInterface {
    String realmGet$manufacturerId();

    void realmSet$manufacturerId(String value);

    String realmGet$iBeaconUuid();

    void realmSet$iBeaconUuid(String value);
}
