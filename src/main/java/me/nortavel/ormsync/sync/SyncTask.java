package me.nortavel.ormsync.sync;

import android.os.Handler;
import android.os.Looper;

import java.util.List;

import me.nortavel.ormprovider.log.Logger;
import me.nortavel.ormsync.OrmApplication;
import me.nortavel.ormsync.error.SyncError;
import me.nortavel.ormsync.listener.Callback;
import me.nortavel.ormsync.model.OrmObject;
import me.nortavel.ormsync.model.SyncCache;
import me.nortavel.ormsync.model.TableDescriptor;
import me.nortavel.ormsync.util.OrmSyncConfig;

/**
 * One request run by a SyncManager: off the main thread it asks the config's source of the
 * request's table and stores the result in the table's cache, then calls back on the main thread.
 * A cancelled task calls nothing.
 */
public class SyncTask<T extends OrmObject> implements Runnable {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final OrmApplication application;
    private final Request<T> request;
    private final Callback<List<T>> callback;
    private final Callback<SyncError> errorCallback;
    private final SyncCache<T> cache;
    private volatile boolean cancelled;
    private boolean autoCommit;
    private List<T> result;

    public SyncTask(OrmApplication application, Request<T> request, Callback<List<T>> callback, Callback<SyncError> errorCallback) {
        this.application = application;
        this.request = request;
        this.callback = callback;
        this.errorCallback = errorCallback;
        this.cache = OrmSyncConfig.getInstance().createCache(application,
                SyncManager.getTableDescriptor(request.getObjectClass()), SyncManager.getCache());
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        if (cancelled) {
            return;
        }
        TableDescriptor table = SyncManager.getTableDescriptor(request.getObjectClass());
        try {
            List<T> loaded = request.getMaxAge() > 0 ? cache.get(request) : null;
            if (loaded == null) {
                loaded = OrmSyncConfig.getInstance().getSource(application, table).load(request);
                cache.store(request, loaded);
            }
            result = loaded;
            if (autoCommit) {
                commit();
            }
            deliver(callback, loaded);
        } catch (SyncError error) {
            Logger.log(request.getKey(), "failed:", error.getMessage());
            deliver(errorCallback, error);
        }
    }

    private <R> void deliver(final Callback<R> target, final R value) {
        if (target == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled) {
                    target.onResult(value);
                }
            }
        });
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * With autoCommit the task commits as soon as its request has succeeded.
     */
    public void setAutoCommit(boolean autoCommit) {
        this.autoCommit = autoCommit;
    }

    /**
     * Applies the finished request to the local database (see SyncCache.commit).
     */
    public void commit() {
        cache.commit(request, result);
    }
}
