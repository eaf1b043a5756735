package jp.lanrador.bleservice;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.lanrador.util.Logger;
import jp.lanrador.realm.RealmManager;
import jp.lanrador.task.ScannedTask;

/**
 * Class provides Realm data access
 */
public class LanraDorExecutor {

    private RealmManager realmManager;
    private ExecutorService executor;

    /**
     * Public constructor
     *
     * @param context Context
     */
    public LanraDorExecutor(Context context) {
        realmManager = new RealmManager(context);
        // A single thread runs the tasks in order and keeps all Realm use on one thread.
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Asynchronously access to a Realm.
     * Tasks run one at a time on a single-thread executor.
     *
     * @param task Tasks
     */
    public void fetchAsync(@NonNull final ScannedTask task) {
        try {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    task.run(RealmManager.getRealm());
                }
            });
        } catch (Exception e) {
            Logger.log("", e);
        }
    }

    /**
     * Shuts down the executor.
     */
    public void shutdown() {
        executor.shutdown();
    }

    /**
     * Releases the Realm on the executor thread unless the executor has been shut down.
     */
    public void clearRealmAsync() {
        if (executor.isShutdown()) return;
        try {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    realmManager.release();
                }
            });
        } catch (Exception e) {
            Logger.log("", e);
        }
    }
}
