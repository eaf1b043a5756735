package jp.lanrador.beaconlog;

/**
 * TGC detection logs; the same columns as log, in its order, as moveToSendTables copies them with
 * select *.
 */
public class BeaconLogSql {
    public static String createTable() {
        return LogSql.createTable().replaceFirst("create table log\\(", "create table beacon_log(");
    }
}
