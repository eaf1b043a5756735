/*
 * Holds the SQL for send_log, the queue LocalLogDao fills from log: its create statement, the
 * reset of its id counter used by SendLogDao, and the ALTER that adds is_offline when upgrading
 * from versions 6 to 9.
 */
package jp.lanrador.beaconlog;

public class SendLogSql {
    public static String createTable() {
        // Column order must match the insert list LocalLogDao uses when copying from log and the
        // positions SendLogDao.queryLogs reads.
        return "create table send_log("
                + " _id integer primary key autoincrement,"
                + "upd text not null,"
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

    public static String resetSequence() {
        return "delete from sqlite_sequence where name='send_log';";
    }

    public static String addOfflineColumn() {
        // Rows that existed before the upgrade get -1 for is_offline.
        return "alter table send_log add is_offline integer default -1";
    }
}
