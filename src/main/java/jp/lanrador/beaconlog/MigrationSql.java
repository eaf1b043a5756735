package jp.lanrador.beaconlog;

public class MigrationSql {
    /**
     * Up to version 9 every detection log was kept in log; its TGC rows are carried to beacon_log
     * (LogDbHelper then deletes them from log, so each row is sent once).
     */
    public static String upgradeStatement() {
        // beacon_log must have log's columns in the same order.
        return "insert into beacon_log select * from log where cl_nm = 'TGC'";
    }
}
