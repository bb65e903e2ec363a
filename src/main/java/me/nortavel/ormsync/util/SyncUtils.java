/*
 * Builds sync requests and hands tasks to a sync manager. Both are static pass-throughs:
 * createRequest forwards every argument to the Request constructor, and enqueue returns whatever
 * the manager's execute gives back.
 */
package me.nortavel.ormsync.util;

import java.util.Map;

import me.nortavel.ormsync.OrmApplication;
import me.nortavel.ormsync.model.OrmObject;
import me.nortavel.ormsync.sync.Request;
import me.nortavel.ormsync.sync.SyncManager;
import me.nortavel.ormsync.sync.SyncTask;

public class SyncUtils {

    public static <T extends OrmObject> Request<T> createRequest(long objectId, long maxAge, Class<T> objectClass,
            boolean write, Map<String, String> query, T body) {
        return new Request<>(objectId, maxAge, objectClass, write, query, body);
    }

    /**
     * The application argument is not read; the task goes straight to manager.execute.
     */
    public static <T extends OrmObject> SyncTask<T> enqueue(OrmApplication application, SyncManager manager, SyncTask<T> task) {
        return manager.execute(task);
    }
}
