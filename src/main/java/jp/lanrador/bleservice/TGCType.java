package jp.lanrador.bleservice;

/**
 * Beacon types, from the master's type code.
 */
public enum TGCType {
    TGCTypeNormalBeacon,
    TGCTypePaperBeacon,
    TGCTypeLEDBeacon,
    TGCTypeSensorBeacon;

    /**
     * The name used in JSON and by the web bridge.
     */
    public static String toString(TGCType value) {
        // Renaming a constant changes this text; null gives null.
        return value == null ? null : value.name();
    }
}
