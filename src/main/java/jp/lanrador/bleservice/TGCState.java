package jp.lanrador.bleservice;

/**
 * Scan states reported to {@link TGCScanListener#changeState(TGCState)}.
 */
public enum TGCState {
    TGCLanradorManagerStateStopped,
    TGCLanradorManagerStatePreparing,
    TGCLanradorManagerStatePrepared,
    TGCLanradorManagerStateStarting,
    TGCLanradorManagerStateSuspend;

    /**
     * The name used in JSON and by the web bridge.
     */
    public static String toString(TGCState value) {
        // Renaming a constant changes this text for JSON and the web bridge. null gives null.
        return value == null ? null : value.name();
    }
}
