/*
 * After the base class caches a result in memory, every returned object is inserted as a new row
 * through a Dao for the descriptor's class. With FileRequestSource, the result is the single
 * FileRequest whose path was just set.
 */
package me.nortavel.ormsync.file;

import android.content.Context;

import java.util.List;

import me.nortavel.ormprovider.cache.OrmCache;
import me.nortavel.ormprovider.dao.Dao;
import me.nortavel.ormsync.model.OrmObject;
import me.nortavel.ormsync.model.SyncCache;
import me.nortavel.ormsync.model.TableDescriptor;
import me.nortavel.ormsync.sync.Request;

/**
 * Also records every downloaded file as a FileRequest row.
 */
public class FileRequestCache<T extends OrmObject> extends SyncCache<T> {

    public FileRequestCache(Context context, TableDescriptor tableDescriptor, OrmCache cache) {
        super(context, tableDescriptor, cache);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void store(Request<T> request, List<T> result) {
        super.store(request, result);
        Dao<T> dao = new Dao<>(context, (Class<T>) tableDescriptor.getObjectClass());
        for (T fileRequest : result) {
            // Each call inserts new rows rather than replacing old ones. Because the cached list
            // holds the same objects, those cached objects carry their new rowIds afterwards.
            dao.insert(fileRequest);
        }
    }
}
