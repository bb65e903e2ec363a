/*
 * Extends the base ORM config with sync support. initialize() runs the base setup, starts
 * SyncManager with the ORM schema, and only then publishes this object as the process-wide
 * instance, so getInstance() throws until initialize() (or setInstance) has run. Every table list
 * gains the FileRequest and Mutation tables. For each table, getSource and createCache return
 * file-request types when the table's object class is FileRequest, and otherwise return the
 * subclass's source or a plain SyncCache.
 */
package me.nortavel.ormsync.util;

import android.content.Context;

import java.util.List;

import me.nortavel.ormprovider.cache.OrmCache;
import me.nortavel.ormprovider.config.OrmConfig;
import me.nortavel.ormsync.file.FileRequestCache;
import me.nortavel.ormsync.model.FileRequest;
import me.nortavel.ormsync.model.Mutation;
import me.nortavel.ormsync.model.OrmObject;
import me.nortavel.ormsync.model.SyncCache;
import me.nortavel.ormsync.model.SyncSchema;
import me.nortavel.ormsync.model.TableDescriptor;
import me.nortavel.ormsync.source.DataSource;
import me.nortavel.ormsync.source.FileRequestSource;
import me.nortavel.ormsync.sync.SyncManager;

public abstract class OrmSyncConfig extends OrmConfig {

    private static OrmSyncConfig instance;

    public OrmSyncConfig(Context context, String authority) {
        super(context, authority);
    }

    @Override
    public void initialize() {
        super.initialize();

        SyncManager.init(getOrmSchema());

        setInstance(this);
    }

    @Override
    public List<Class<?>> getTableClasses() {
        // Adds to the list returned by the base class rather than to a copy, so the caller gets
        // the base tables followed by FileRequest and Mutation.
        List<Class<?>> tableObjects = super.getTableClasses();
        tableObjects.add(FileRequest.class);
        tableObjects.add(Mutation.class);
        return tableObjects;
    }

    abstract public SyncSchema getSchema(Context context);

    /**
     * Overwrites any earlier instance; the last call wins.
     */
    public static void setInstance(OrmSyncConfig config) {
        instance = config;
    }

    public static OrmSyncConfig getInstance() {
        if (instance == null) {
            throw new RuntimeException("OrmSync configuration was not loaded");
        }

        return instance;
    }

    /**
     * FileRequest tables are served here; subclasses only supply sources for their own tables
     * through createSource.
     */
    public DataSource getSource(Context context, TableDescriptor tableDescriptor) {
        if (tableDescriptor.getObjectClass().equals(FileRequest.class)) {
            return new FileRequestSource(context, tableDescriptor);
        }
        else {
            return createSource(context, tableDescriptor);
        }
    }

    protected abstract DataSource createSource(Context context, TableDescriptor tableDescriptor);

    /**
     * Chosen on the exact object class, so a subclass of FileRequest gets a plain SyncCache.
     */
    public <T extends OrmObject> SyncCache<T> createCache(Context context, TableDescriptor tableDescriptor, OrmCache cache) {
        if (tableDescriptor.getObjectClass().equals(FileRequest.class)) {
            return new FileRequestCache<>(context, tableDescriptor, cache);
        }
        else {
            return new SyncCache<>(context, tableDescriptor, cache);
        }
    }
}
