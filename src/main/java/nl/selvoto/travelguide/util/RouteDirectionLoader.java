/*
 * Builds a read request for route-direction wrappers, filtered by route id and direction id, and
 * enqueues it on the given SyncManager. The list of wrappers or a SyncError comes back through the
 * two callbacks.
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
import nl.selvoto.travelguide.model.wrapper.RouteDirectionWrapper;

/**
 * Loads a route direction with its shape and its stops.
 */
public class RouteDirectionLoader {

    public static SyncTask<RouteDirectionWrapper> loadRouteDirection(OrmApplication application, SyncManager manager,
            Callback<List<RouteDirectionWrapper>> callback, Callback<SyncError> errorCallback, String routeId, int directionId) {
        // Id -1 names no single record, so the query picks the rows. The direction id is sent as
        // text, so 0 becomes "0". The returned task lets the caller cancel the load or keep hold
        // of it.
        return SyncUtils.enqueue(application, manager, new SyncTask<>(application,
                SyncUtils.createRequest(-1L, 0L, RouteDirectionWrapper.class, false, new QueryBuilder()
                        .add("route_id", routeId).add("direction_id", String.valueOf(directionId)).build(), null),
                callback, errorCallback));
    }
}
