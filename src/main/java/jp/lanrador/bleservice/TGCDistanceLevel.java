package jp.lanrador.bleservice;

/**
 * Distance levels, nearest first after Unknown.
 */
public enum TGCDistanceLevel {
    TGCDistanceLevelUnknown,
    TGCDistanceLevelProximity,
    TGCDistanceLevelShort,
    TGCDistanceLevelMiddle,
    TGCDistanceLevelLong;

    /**
     * The name used in JSON and by the web bridge.
     */
    public static String toString(TGCDistanceLevel value) {
        // Renaming a constant changes this text; null gives null.
        return value == null ? null : value.name();
    }
}
