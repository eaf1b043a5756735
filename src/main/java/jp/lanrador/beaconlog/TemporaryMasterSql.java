/*
 * Returns the statement that drops temporary_master, run when upgrading from version 9.
 */
package jp.lanrador.beaconlog;

public class TemporaryMasterSql {
    public static String dropTable() {
        return "drop table temporary_master";
    }
}
