/*
 * Returns the statement that drops the unregistered table during upgrades from version 8 or 9.
 */
package jp.lanrador.beaconlog;

public class UnregisteredSql {
    public static String dropTable() {
        return "drop table unregistered";
    }
}
