package jp.lanrador.master;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Ids the server does not know (or has deleted), with the time each was registered, so they are
 * not asked for again until the expiry passes.
 */
public class UnregisteredRegistry {
    private static final UnregisteredRegistry instance = new UnregisteredRegistry();

    private final ConcurrentHashMap<String, Long> registered = new ConcurrentHashMap<>();

    public static UnregisteredRegistry getInstance() {
        return instance;
    }

    public void register(String id) {
        // Registering an id again restarts its expiry from now.
        registered.put(id, System.currentTimeMillis());
    }

    public void registerAll(List<String> ids) {
        for (String id : ids) {
            register(id);
        }
    }

    public void tryUnregister(String id) {
        registered.remove(id);
    }

    /**
     * True when the id was registered less than expireMillis ago. An expired id is dropped.
     */
    public boolean isRegistered(String id, long expireMillis) {
        Long time = registered.get(id);
        if (time == null) return false;
        // Example: registered at 1000 with expireMillis 5000, the id counts as registered up to
        // 5999 and is dropped at 6000.
        if (System.currentTimeMillis() - time < expireMillis) return true;
        // The two-argument remove drops the entry only if it still holds this time, so a register
        // from another thread in the meantime is kept.
        registered.remove(id, time);
        return false;
    }
}
