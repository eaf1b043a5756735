package jp.lanrador.task;

import jp.lanrador.master.LogRecord;
import jp.lanrador.master.TagData;

/**
 * Hands the results of scanned advertisements back to the manager.
 */
public interface TagScanListener {
    /**
     * Returning false drops the advertisement before it is decoded.
     */
    boolean shouldScan();

    /**
     * Returning true makes ScannedTask take that tag and stop at it.
     */
    boolean isUpToDate(TagData tagData, long timestamp);

    void onRecord(LogRecord logRecord, TagData tagData);

    void onLog(LogRecord record);

    void onExistingTag(TagData tagData, String lanradorId, int recordRssi);
}
