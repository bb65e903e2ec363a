/*
 * Enqueues a read of trip wrappers filtered by trip id and timestamp, both sent as text query
 * values. The callbacks receive either the list or a SyncError.
 */
package nl.selvoto.travelguide.util;

import java.util.List;

import me.nortavel.ormprovider.query.QueryBuilder;
import me.nortavel.ormsync.OrmApplication;
import me.nortavel.ormsync.error.SyncError;
import me.nortavel.ormsync.listener.Callback;
import me.nortavel.ormsync.sync.SyncManager;
import me.nortavel.ormsync.sync.SyncTask;
import me.nortavel.ormsync.util.SyncUtils;
import nl.selvoto.travelguide.model.wrapper.TripWrapper;

/**
 * Loads a trip's departures along its stops; the timestamp (seconds) picks the day's run.
 */
public class TripLoader {

    public static SyncTask<TripWrapper> load(OrmApplication application, SyncManager manager,
            Callback<List<TripWrapper>> callback, Callback<SyncError> errorCallback, long timestamp, String tripId) {
        // The timestamp is sent unchanged, in seconds, so 3600 goes out as "3600". The returned
        // task can be cancelled by the caller.
        return SyncUtils.enqueue(application, manager, new SyncTask<>(application,
                SyncUtils.createRequest(-1L, 0L, TripWrapper.class, false, new QueryBuilder()
                        .add("trip_id", tripId).add("timestamp", String.valueOf(timestamp)).build(), null),
                callback, errorCallback));
    }
}
