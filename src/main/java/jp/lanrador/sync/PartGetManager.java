/*
 * Coordinates on-demand master lookups for scanned tags. fetchPart drops duplicate requests, then
 * on one background thread tries a locally stored, up-to-date master for each id before falling
 * back to a MasterPartGetTask network fetch. Results reach the TagScanListener through
 * onExistingTag and onRecord, and the caller through its SyncCallback. The single-thread executor
 * runs fetches and clearCache one at a time. fetchMaster invokes its callback on that same thread,
 * so the Realm taken in run() is also used inside the callback.
 */
package jp.lanrador.sync;

import android.content.Context;
import android.text.TextUtils;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.lanrador.bleservice.LanraDorUtils;
import jp.lanrador.task.TagScanListener;
import jp.lanrador.util.Logger;
import jp.lanrador.http.DateFormatter;
import jp.lanrador.master.LogRecord;
import jp.lanrador.master.TagData;
import jp.lanrador.realm.RealmManager;

public class PartGetManager {
    /**
     * The lanrador id strings of fetches in flight. A second request with the same ids is
     * rejected until the first removes its entry.
     */
    private volatile List<String> pendingIds = Collections.synchronizedList(new ArrayList<String>());

    private TagScanListener listener;
    private RealmManager realmRepository;

    private ExecutorService executor;
    private Context context;

    public PartGetManager(Context context, TagScanListener listener) {
        this.context = context;
        this.listener = listener;
        this.realmRepository = new RealmManager(context);
        this.executor = Executors.newSingleThreadExecutor();
    }

    public void fetchPart(final LogRecord logRecord, final SyncCallback callback) {
        // A missing listener is rejected the same way as a duplicate: false, no error code, status
        // 400.
        if (pendingIds.contains(logRecord.getLanradorIds()) || listener == null) {
            callback.onUpdateResult(false, null, 400, null, logRecord);
            return;
        }


        try {
            // The ids are marked before submitting, so a duplicate arriving while this fetch is
            // queued is already rejected.
            pendingIds.add(logRecord.getLanradorIds());

            executor.submit(new Runnable() {
                @Override
                public void run() {
                    TagData pTagData = null;
                    Realm realm = realmRepository.getRealm();
                    try {
                        // The lanrador ids are a CSV. If any id is already up to date locally,
                        // it is used and no network request is made.
                        List<String> lanradorIdList = LanraDorUtils.splitCsv(logRecord.getLanradorIds());
                        for (String pid : lanradorIdList) {
                            // The current time is recomputed for each id and passed as the
                            // reference time for the local lookup.
                            String now = DateFormatter.formatMillis(System.currentTimeMillis(), "yyyyMMddHHmmss");
                            pTagData = LanraDorUtils.loadMasterTgc(context, realm, pid, now);
                            if (listener.isUpToDate(pTagData,
                                    DateFormatter.parseToMillis(logRecord.getUpd(), "yyyyMMddHHmmss"))) {
                                logRecord.setLanradorId(pid);

                                List<String> keyIdList = LanraDorUtils.splitCsv(logRecord.getKeyIds());
                                // The convert key is taken from the key ids at the same position
                                // as the id in the lanrador ids. An index past the end gives an
                                // empty key.
                                int idx = lanradorIdList.indexOf(pid);
                                if (idx == -1 || keyIdList.size() <= idx) {
                                    logRecord.setConvertKey("");
                                } else {
                                    logRecord.setConvertKey(keyIdList.get(idx));
                                }

                                applyPartResult(pTagData, logRecord);
                                // A local hit reports the same values as a rejected request, false
                                // and 400 with no tag; the listener has already been told through
                                // applyPartResult.
                                callback.onUpdateResult(false, null, 400, null, logRecord);
                                return;
                            }
                        }
                    } catch (Exception e) {
                        Logger.e("", e);
                    }

                    MasterPartGetTask masterPartGetTask = new MasterPartGetTask(context, logRecord, new SyncCallback() {
                        @Override
                        public void onUpdateResult(boolean result, String errorCode, int statusCode, TagData tagData, LogRecord logRecord) {
                            Logger.d("MasterPartGetTask postExecute");
                            // A deleted tag is reported as success whatever the fetch returned,
                            // and the listener is not called.
                            if (tagData != null && tagData.isDeleted()) {
                                // 削除済みの場合
                                Logger.d("MasterPartGetTask deleted|" + tagData.getIdentifier());
                                callback.onUpdateResult(true, errorCode, statusCode, tagData, logRecord);
                                pendingIds.remove(logRecord.getLanradorIds());
                                return;
                            }
                            Logger.d("MasterPartGetTask not deleted");
                            // An interrupted worker thread skips the stored-master path and takes
                            // the fallback below.
                            if (result && TextUtils.isEmpty(errorCode)
                                    && tagData != null && !Thread.currentThread().isInterrupted()) {
                                // LogRecordを追加
                                // The stored master is reported as on the local path, with its
                                // custom id and division; the reply's data only when it can't be read.
                                TagData stored = LanraDorUtils.loadMasterTgc(context, realm, tagData.getIdentifier(),
                                        DateFormatter.formatMillis(System.currentTimeMillis(), "yyyyMMddHHmmss"));
                                // On true, applyPartResult has already notified the listener and
                                // cleared the pending entry.
                                if (applyPartResult(stored != null ? stored : tagData, logRecord)) {
                                    callback.onUpdateResult(result, errorCode, statusCode, tagData, logRecord);
                                    return;
                                }
                            }

                            // The fallback marks status "0" when no tag came back and "1"
                            // otherwise, then records the log without a tag.
                            logRecord.setStatus(tagData == null ? "0" : "1");
                            listener.onRecord(logRecord, null);
                            pendingIds.remove(logRecord.getLanradorIds());
                            callback.onUpdateResult(result, errorCode, statusCode, tagData, logRecord);
                        }
                    });

                    masterPartGetTask.fetchMaster(realm);
                }


            });
        } catch (Exception e) {
            Logger.e("", e);
            // If submit fails, for example after shutdown, the entry added above is removed so
            // later requests for these ids are not rejected forever.
            if (pendingIds.contains(logRecord.getLanradorIds())) {
                pendingIds.remove(logRecord.getLanradorIds());
            }
            callback.onUpdateResult(false, null, 400, null, logRecord);
        }
    }

    /**
     * Returns false only for a null tag. Otherwise it notifies the listener and clears the pending
     * entry, so callers that return after it need not remove the entry. An RSSI of "-70" gives
     * -70; "abc" gives -999.
     */
    private boolean applyPartResult(final TagData tagData, final LogRecord logRecord) {
        if (tagData == null) {
            return false;
        }

        int rssi;
        try {
            // A missing or non-numeric RSSI is passed on as -999.
            rssi = Integer.parseInt(logRecord.getRssi());
        } catch (Exception e) {
            Logger.e("", e);
            rssi = -999;
        }
        logRecord.setStatus("1");
        listener.onExistingTag(tagData, logRecord.getLanradorId(), rssi);
        listener.onRecord(logRecord, tagData);
        pendingIds.remove(logRecord.getLanradorIds());
        return true;
    }

    public void shutdown() {
        // Already queued fetches still run; later fetchPart calls fail at submit and report 400.
        executor.shutdown();
    }

    public void clearCache() {
        // The check and the submit are not atomic, so a submit rejected after a concurrent
        // shutdown is caught and logged.
        if (executor.isShutdown()) {
            return;
        }

        try {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    // Runs on the executor thread, after any fetches queued before it.
                    realmRepository.release();
                }
            });
        } catch (Exception e) {
            Logger.e("", e);
        }
    }
}
