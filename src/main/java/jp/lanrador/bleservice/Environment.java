/*
 * Defines the three endpoint modes as plain constants with no data.
 */
package jp.lanrador.bleservice;

/**
 * EndPoint modes.
 */
public enum Environment {
    PRODUCTION,
    STAGING,
    DEV
}
