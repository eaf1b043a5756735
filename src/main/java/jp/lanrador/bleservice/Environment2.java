package jp.lanrador.bleservice;

/**
 * EndPoint modes.
 */
public enum Environment2 {
    PRODUCTION,
    STAGING,
    DEV
}
