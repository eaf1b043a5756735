/*
 * Holds the SQL for the log staging table: its create statement, the drop used when upgrading from
 * version 4 or older, and the ALTER that adds is_offline for versions 5 to 9.
 */
package jp.lanrador.beaconlog;

public class LogSql {
    public static String createTable() {
        // Column order matters because LocalLogDao copies these rows into send_log with select *
        // and a fixed column list.
        return "create table log("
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

    public static String dropTable() {
        return "drop table log";
    }

    public static String addOfflineColumn() {
        // Existing rows get -1, whereas a freshly created table has no default and new rows take
        // what insertLogs writes.
        return "alter table log add is_offline integer default -1";
    }
}
