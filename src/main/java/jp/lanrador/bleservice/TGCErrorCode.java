package jp.lanrador.bleservice;

/**
 * Errors reported to {@link TGCScanListener#didFailWithError(TGCErrorCode)}.
 */
public enum TGCErrorCode {
    TGCErrorCodeUnknown,
    TGCErrorCodeAPIKeyNotRegistered,
    TGCErrorCodeBluetooth,
    TGCErrorCodeDatabase,
    TGCErrorCodeDebugDataInvalid,
    TGCErrorCodeInvalidScanInterval,
    TGCErrorCodeLocationAccess,
    TGCErrorCodeMasterDataFailedUpdate,
    TGCErrorCodeNetwork,
    TGCErrorCodePermissionDenied;

    /**
     * The name used in JSON and by the web bridge.
     */
    public static String toString(TGCErrorCode value) {
        // The constant's name is the external form, so renaming a constant changes what JSON and
        // the web bridge see. null gives null, not "null".
        return value == null ? null : value.name();
    }
}
