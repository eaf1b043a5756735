/*
 * Posts cached error logs from ErrorLogCache in batches of up to limit on a single background
 * thread. A pass ends when the counted backlog is used up, the network drops or a post fails. A
 * volatile running flag makes calls made during a pass return at once.
 */
package jp.lanrador.upload;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.lanrador.beaconlog.ErrorLogCache;
import jp.lanrador.bleservice.LanraDorUtils;
import jp.lanrador.task.ErrorLogPostTask;
import jp.lanrador.task.ResultCallback;
import jp.lanrador.util.Logger;

/**
 * キャッシュ済みログをlimit件ずつアップロードするロジック
 */
public class ServerLogUploader {
    private volatile boolean running;
    private Context context;
    private LogSendListener callback;
    private ExecutorService executor;

    public ServerLogUploader(Context context, LogSendListener callback) {
        this.context = context;
        this.callback = callback;
        executor = Executors.newSingleThreadExecutor();
    }

    public void upload(final int limit) {
        if (running) return;
        running = true;
        Logger.info(getClass().getName() + " execute");
        executor.submit(new Runnable() {
            @Override
            public void run() {
                Logger.info(getClass().getName() + " submit");

                // The cache size is read once, and the loop counts down by limit instead of
                // re-reading it. With 30 entries and limit 20, for example, it makes at most two
                // posts.
                int sendLogSize = ErrorLogCache.getInstance().size();
                Logger.info(getClass().getName() + " sendLogSize:" + sendLogSize);
                while (sendLogSize > 0 && LanraDorUtils.isNetworkConnected(context)) {
                    // The callback ignores every outcome; only the boolean returned by run decides
                    // whether the loop goes on.
                    ErrorLogPostTask errorLogPostTask = new ErrorLogPostTask(context, limit, new ResultCallback() {
                        @Override
                        public void onResult(boolean result, String errorMessage, int statusCode) {
                        }
                    });
                    if (!errorLogPostTask.run()) {
                        break;
                    }
                    sendLogSize -= limit;
                }
                // Cleared after the loop ends for any reason, so the next upload can start.
                running = false;
            }
        });
    }
}
