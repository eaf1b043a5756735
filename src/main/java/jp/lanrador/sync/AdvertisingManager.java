/*
 * Runs AdvertisingIdSetter.sendAdvertisingId on a worker thread, blocks the caller until that
 * thread ends, then returns the result the thread stored. startFetch and join share the worker and
 * result fields. startFetch creates and starts a thread unless one is still running, and join
 * waits on whichever thread is current.
 */
package jp.lanrador.sync;

import android.content.Context;

import jp.lanrador.util.Logger;

public class AdvertisingManager {
  private Context context;
  private Thread worker;
  private AdvertisingIdSetter.Result result;

  public AdvertisingManager(Context context) {
    this.context = context;
  }

  /**
   * 取得スレッドを開始し、完了を待って結果を返す
   **/
  public AdvertisingIdSetter.Result fetch(String advertisingId) {
    startFetch(advertisingId, null);
    return join();
  }

  public AdvertisingIdSetter.Result fetchWithParam(String advertisingId, String uuid) {
    startFetch(advertisingId, uuid);
    return join();
  }

  private AdvertisingIdSetter.Result join() {
    Logger.debug("AdvertisingManager join start");
    if (worker == null) return null;
    boolean workerAlive = worker.isAlive();
    Logger.debug("AdvertisingManager join check alive|" + workerAlive);

    if (worker.isAlive()) {
      try {
        Logger.debug("AdvertisingManager join in-join|");
        // If the wait is interrupted, the result field is read anyway. It may then still hold a
        // previous run's value, or null.
        worker.join();
      } catch (InterruptedException e) {
        Logger.debug("", new Object[]{e});
      }
      Logger.debug("AdvertisingManager join finish-join|");
    }

    Logger.debug("AdvertisingManager join finish|" + result);
    return result;
  }

  private void startFetch(final String advertisingId, final String uuid) {
    Logger.debug("AdvertisingManager _get start|" + advertisingId + "|" + uuid);

    // If a previous thread is still alive, no new one starts. The arguments of this call are then
    // ignored, and join waits for the older request instead.
    if (worker != null && worker.isAlive()) {
      Logger.debug("AdvertisingManager _get already threading");
      return;
    }

    worker = null;
    worker = new Thread(new Runnable() {
      @Override
      public void run() {
        Logger.debug("AdvertisingManager _get start in-thread");
        AdvertisingIdSetter advertisingIdSetter = new AdvertisingIdSetter();
        advertisingIdSetter.sendAdvertisingId(context, advertisingId, uuid);
        // Written on the worker thread; join returns it after joining the thread, or directly when
        // the thread has already ended.
        result = advertisingIdSetter.getResult();
        Logger.debug("AdvertisingManager _get finish in-thread");
      }
    });

    Logger.debug("AdvertisingManager _get start thread");
    worker.start();
    Logger.debug("AdvertisingManager _get finish");
  }
}
