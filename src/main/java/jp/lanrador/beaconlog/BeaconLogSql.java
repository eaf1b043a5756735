package jp.lanrador.beaconlog;

/**
 * TGC detection logs; the same columns as log, in its order, as moveToSendTables copies them with
 * select *.
 */
public class BeaconLogSql {
    public static String createTable() {
        // insert ... select * maps columns by position, so any column added, removed or reordered
        // here must match log exactly.
        return "create table beacon_log("
                + " upd text not null,"
                + "lanrador_id text not null,"
                + "rssi integer, "
                + "battery integer,"
                + "cl_nm text not null,"
                + "sended integer,"
                + "gps_latitude text not null,"
                + "gps_longitude text not null,"
                + "key_id text not null,"
                + "is_mst_exists text not null,"
                + "is_offline integer)";
    }
}
