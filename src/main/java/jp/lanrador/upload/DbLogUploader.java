/*
 * Uploads locally stored logs in batches on one background thread. Each pass first moves records
 * from the local tables into the send tables. It then runs AccessPostTask repeatedly, up to limit
 * records per run, while the counted backlog stays positive and the network is connected. The
 * running flag makes calls during a pass return at once, and each post's server time goes to the
 * LogSendListener.
 */
package jp.lanrador.upload;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.lanrador.beaconlog.LocalLogDao;
import jp.lanrador.beaconlog.SendLogDao;
import jp.lanrador.bleservice.LanraDorUtils;
import jp.lanrador.task.AccessPostTask;
import jp.lanrador.task.ResultCallback;
import jp.lanrador.util.Logger;

/**
 * DBログのアップロードロジック
 * 対象レコードを送信用DBに移動しlimit件ずつPOST
 */
public class DbLogUploader {
    /**
     * Volatile so that the false written on the worker thread is seen by the next upload call on
     * another thread.
     */
    private volatile boolean running;
    private Context context;
    private LogSendListener callback;
    private ExecutorService executor;

    public DbLogUploader(Context context, LogSendListener callback) {
        this.context = context;
        this.callback = callback;
        executor = Executors.newSingleThreadExecutor();
    }

    public void upload(final int limit) {
        // A call made while a pass is in progress is dropped, not queued.
        if (running) return;
        running = true;
        Logger.info(getClass().getName() + " execute");
        executor.submit(new Runnable() {
            @Override
            public void run() {
                Logger.info(getClass().getName() + " submit");

                LocalLogDao localLogDao = LocalLogDao.getInstance(context);
                SendLogDao sendLogDao = SendLogDao.getInstance(context);
                if (localLogDao == null || sendLogDao == null) {
                    // Cleared on this early exit too; otherwise no later upload could ever start.
                    running = false;
                    return;
                }

                Logger.info(getClass().getName() + " getInstance");
                //送信用DBデータへ移動
                localLogDao.moveToSendTables();
                Logger.info(getClass().getName() + " moveToSendDb");

                //バルク投降処理ループ
                int sendLogSize = sendLogDao.countPending();
                Logger.info(getClass().getName() + " sendLogSize:" + sendLogSize);
                while (sendLogSize > 0 && LanraDorUtils.isNetworkConnected(context)) {
                    AccessPostTask accessPostTask = new AccessPostTask(context, limit, new ResultCallback() {
                        @Override
                        public void onResult(boolean result, String curDt, int statusCode) {
                            // Called for every result; after a failed post the server time is
                            // null.
                            callback.onSendFinished(curDt);
                        }
                    });
                    // A failed post ends the pass, leaving the remaining records for the next
                    // upload.
                    if (!accessPostTask.run()) {
                        break;
                    }
                    // Subtracts the batch size rather than recounting. For example, 250 pending
                    // with limit 100 gives three posts: 250 becomes 150, then 50, then -50, which
                    // ends the loop.
                    sendLogSize -= limit;
                }

                // Reset after the loop ends for any reason, allowing the next upload to run.
                running = false;
            }
        });

    }
}
