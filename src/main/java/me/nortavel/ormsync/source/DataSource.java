package me.nortavel.ormsync.source;

import java.util.List;

import me.nortavel.ormsync.error.SyncError;
import me.nortavel.ormsync.model.OrmObject;
import me.nortavel.ormsync.sync.Request;

/**
 * Where the objects of a table come from. Called off the main thread.
 */
public interface DataSource {

    <T extends OrmObject> List<T> load(Request<T> request) throws SyncError;
}
