package me.nortavel.ormsync.sync;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import me.nortavel.ormprovider.cache.OrmCache;
import me.nortavel.ormsync.OrmApplication;
import me.nortavel.ormsync.model.OrmObject;
import me.nortavel.ormsync.model.TableDescriptor;

/**
 * A screen's request queue: its tasks run one after another on a background thread.
 */
public class SyncManager {

    private static final Map<Class<?>, TableDescriptor> tables = new HashMap<>();
    private static final OrmCache cache = new OrmCache();

    private final ExecutorService queue =
            new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    public SyncManager(OrmApplication application) {
    }

    /**
     * Registers the descriptors of the database tables.
     */
    public static synchronized void init(List<TableDescriptor> schema) {
        for (TableDescriptor table : schema) {
            tables.put(table.getObjectClass(), table);
        }
    }

    /**
     * The registered descriptor of a table class, or a new one for a class that only travels
     * over the network.
     */
    public static synchronized TableDescriptor getTableDescriptor(Class<?> objectClass) {
        TableDescriptor table = tables.get(objectClass);
        return table != null ? table : new TableDescriptor(objectClass);
    }

    static OrmCache getCache() {
        return cache;
    }

    public <T extends OrmObject> SyncTask<T> execute(SyncTask<T> task) {
        queue.execute(task);
        return task;
    }
}
