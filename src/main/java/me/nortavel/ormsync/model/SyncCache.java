package me.nortavel.ormsync.model;

import android.content.Context;

import java.util.List;

import me.nortavel.ormprovider.cache.OrmCache;
import me.nortavel.ormprovider.dao.Dao;
import me.nortavel.ormsync.sync.Request;

/**
 * Keeps the results of a table's requests in the OrmCache, and commits finished changes to the
 * table's rows, matched by their server id mId.
 */
public class SyncCache<T extends OrmObject> {

    protected final Context context;
    protected final TableDescriptor tableDescriptor;
    private final OrmCache cache;

    public SyncCache(Context context, TableDescriptor tableDescriptor, OrmCache cache) {
        this.context = context;
        this.tableDescriptor = tableDescriptor;
        this.cache = cache;
    }

    @SuppressWarnings("unchecked")
    public List<T> get(Request<T> request) {
        return (List<T>) cache.get(request.getKey(), request.getMaxAge());
    }

    public void store(Request<T> request, List<T> result) {
        cache.put(request.getKey(), result);
    }

    /**
     * A delete removes the row of the request's object; a create or update replaces the rows of
     * the returned objects.
     */
    @SuppressWarnings("unchecked")
    public void commit(Request<T> request, List<T> result) {
        Dao<T> dao = new Dao<>(context, (Class<T>) tableDescriptor.getObjectClass());
        if ("DELETE".equals(request.getMethod())) {
            dao.delete("mId = ?", String.valueOf(request.getObjectId()));
        } else if (result != null) {
            for (T object : result) {
                dao.delete("mId = ?", tableDescriptor.toValues(object).getAsString("mId"));
                dao.insert(object);
            }
        }
    }
}
