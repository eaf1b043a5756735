package jp.lanrador.bleservice;

/**
 * Scan result call back via uuid api.
 */
public interface TGCUuidListener {
    /**
     * API response successful.
     *
     * @param lanradorUid Tag cast UUID
     */
    void onReceivedLanradorUuid(String lanradorUid);

    /**
     * API response error.
     *
     * @param errorCode Error code
     */
    void onErrorLanradorUuid(TGCErrorCode errorCode);
}
