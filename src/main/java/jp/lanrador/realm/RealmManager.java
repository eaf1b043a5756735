/*
 * Gives each thread its own Realm, obtained from a static store, and replaces it once it is older
 * than timeout milliseconds. The constructor sets the shared store, so it must run before any
 * getRealm or release call on any thread. release closes the thread's Realm and drops its holder.
 */
package jp.lanrador.realm;

import android.content.Context;

import io.realm.Realm;

public class RealmManager {
    private static MasterRealmManager store;
    public static long timeout = 60000;

    /**
     * Runs on a thread's first holders.get(), opening a fresh Realm from the store for that
     * thread.
     */
    private static final ThreadLocal<RealmHolder> holders = new ThreadLocal<RealmHolder>() {
        protected RealmHolder createHolder() {
            RealmHolder holder = new RealmHolder();
            holder.setRealm(store.getRealm());
            return holder;
        }

        @Override
        protected RealmHolder initialValue() {
            return createHolder();
        }
    };

    public RealmManager(Context context) {
        store = MasterRealmManager.getInstance(context);
    }

    public static Realm getRealm() {
        RealmHolder holder = holders.get();

        long timestamp = holder.getTimestamp();
        // Reopen the thread's Realm when missing or older than the timeout
        if (holder.getRealm() == null || Math.abs(System.currentTimeMillis() - timestamp) >= timeout) {
            store.closeRealm(holder.getRealm());
            holder.setRealm(store.getRealm());
            holders.set(holder);
        }
        return holder.getRealm();
    }

    public static void release() {
        // If this thread has no holder yet, holders.get() creates one through initialValue,
        // opening a Realm that is then closed right away.
        RealmHolder holder = holders.get();
        if (holder != null) {
            store.closeRealm(holder.getRealm());
        }
        // Removing the holder makes the next getRealm on this thread start with a new holder.
        holders.remove();
    }
}
