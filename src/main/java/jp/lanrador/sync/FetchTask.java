/*
 * Sends one TagListRequest on a single background thread and passes its success flag, error code
 * and status to the callback.
 */
package jp.lanrador.sync;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.lanrador.task.ResultCallback;

public class FetchTask {
    private ResultCallback callback;
    private ExecutorService executor;
    private Context context;

    public FetchTask(Context context, ResultCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void start() {
        // A call while the executor from an earlier start is still open does nothing. Once the
        // task has shut that executor down, the next start builds a fresh one.
        if (executor != null && !executor.isShutdown()) {
            return;
        }
        executor = Executors.newSingleThreadExecutor();

        executor.submit(new Runnable() {
            @Override
            public void run() {

                TagListRequest tagListRequest = new TagListRequest();
                // The Realm argument is null, so send skips writing divisions and devices and only
                // reports on the response.
                boolean result = tagListRequest.send(context, null, null, null, false);
                callback.onResult(result, tagListRequest.getErrorMessage(), tagListRequest.getStatusCode());
                // Shutting down after the single task is what lets a later start run again.
                executor.shutdown();
            }
        });
    }
}
