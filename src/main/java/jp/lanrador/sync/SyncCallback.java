/*
 * Receives a master fetch's success flag, error code, status, found tag and log record.
 */
package jp.lanrador.sync;

import jp.lanrador.master.LogRecord;
import jp.lanrador.master.TagData;

public interface SyncCallback {
    void onUpdateResult(boolean result, String errorCode,
                        int statusCode, TagData tagData, LogRecord logRecord);
}
