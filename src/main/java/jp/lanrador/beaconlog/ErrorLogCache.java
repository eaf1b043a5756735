/*
 * Process-wide singleton buffer of TagLogEntry objects: callers append entries one at a time or in
 * batches, and a consumer later takes them all at once through drainLogs, which swaps in a fresh
 * list. Every method synchronizes on the one instance.
 */
package jp.lanrador.beaconlog;

import java.util.ArrayList;
import java.util.List;

import jp.lanrador.master.TagLogEntry;
import jp.lanrador.util.Logger;

public class ErrorLogCache {
    private static ErrorLogCache instance = null;
    /**
     * Stays null until the first add; size reports 0 for null, while drainLogs returns null if
     * nothing was ever added.
     */
    private List<TagLogEntry> logs = null;

    public static synchronized ErrorLogCache getInstance() {
        if (instance == null) {
            instance = new ErrorLogCache();
        }
        return instance;
    }

    private ErrorLogCache() {
    }

    public synchronized void addLog(TagLogEntry entry) {
        Logger.debug("ErrorLogCache add |" + entry.toJsonArray());
        if (this.logs == null) {
            this.logs = new ArrayList<TagLogEntry>();
        }
        this.logs.add(entry);
    }

    public synchronized void addLogs(List<TagLogEntry> entries) {
        if (this.logs == null) {
            this.logs = new ArrayList<TagLogEntry>();
        }
        for (TagLogEntry entry : entries) {
            // The nested synchronized call re-enters the same lock, so each entry of the batch is
            // also debug-logged.
            addLog(entry);
        }
    }

    public synchronized int size() {
        if (this.logs == null) {
            return 0;
        }
        return this.logs.size();
    }

    public synchronized List<TagLogEntry> drainLogs() {
        List<TagLogEntry> list = this.logs;
        this.logs = new ArrayList<TagLogEntry>();
        return list;
    }
}
