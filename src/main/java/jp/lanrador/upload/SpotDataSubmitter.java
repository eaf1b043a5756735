/*
 * Hands log lists to a single background thread that inserts them into the local database through
 * LocalLogDao, one submission at a time, in the order received. One process-wide instance owns
 * that thread. awaitSubmitted queues an empty task behind the pending inserts and blocks until it
 * runs.
 */
package jp.lanrador.upload;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.lanrador.beaconlog.LocalLogDao;
import jp.lanrador.util.Logger;
import jp.lanrador.master.LogRecord;

/**
 * ログをローカルDBへ非同期に登録するロジック
 */
public class SpotDataSubmitter {

    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully built
     * instance.
     */
    private static volatile SpotDataSubmitter instance;
    private Context context;
    private ExecutorService executor;

    private SpotDataSubmitter(Context c) {
        // Keeps the Context from the first getInstance call; contexts passed on later calls are
        // ignored.
        this.context = c;
        this.executor = Executors.newSingleThreadExecutor();
    }

    public static SpotDataSubmitter getInstance(Context context) {
        if (instance == null) {
            synchronized (SpotDataSubmitter.class) {
                if (instance == null) {
                    instance = new SpotDataSubmitter(context);
                }
            }
        }
        return instance;
    }

    /**
     * ログをローカルDBへ登録する
     *
     * @param logList 登録するログ
     */
    public void submit(@NonNull final List<LogRecord> logList) {
        //ログが0件の場合何もしない
        if (logList == null || logList.size() == 0) return;
        //参照渡しのため注意
        final List<LogRecord> copy = new ArrayList<>();
        // A copy is queued so that changes the caller makes to its list after submit returns don't
        // alter what gets inserted.
        copy.addAll(logList);
        try {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    LocalLogDao localLogDao = LocalLogDao.getInstance(context);
                    // Runs on the executor thread, so the caller of submit never waits for the
                    // database write.
                    localLogDao.insertLogs(copy);
                }
            });

        } catch (Exception e) {
            // If the executor rejects the task, the exception is logged here and that list is not
            // inserted.
            Logger.warn("", e);
        }
    }

    /**
     * Waits until the logs submitted so far are in the local DB.
     */
    public void awaitSubmitted() {
        try {
            // The executor runs one task at a time, in order. So once this empty task has run,
            // every insert submitted before it has finished, and get blocks until then. An
            // interrupt or failure is logged and ends the wait early.
            executor.submit(new Runnable() {
                @Override
                public void run() {
                }
            }).get();
        } catch (Exception e) {
            Logger.warn("", e);
        }
    }
}
