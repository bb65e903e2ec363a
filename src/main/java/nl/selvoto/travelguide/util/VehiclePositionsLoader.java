/*
 * Two overloads build different filters, one by stop id and one by route id plus direction id.
 * Both hand the filter to one private load, which builds the query and enqueues the read.
 * assignShapes is separate from loading: it matches shapes the caller already holds onto route
 * directions in place, so each direction carries its own line.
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
import nl.selvoto.travelguide.model.RouteDirection;
import nl.selvoto.travelguide.model.Shape;
import nl.selvoto.travelguide.model.wrapper.StopWrapper;
import nl.selvoto.travelguide.model.wrapper.VehiclePositionsWrapper;
import nl.selvoto.travelguide.ui.fragment.MapFragment;

/**
 * Loads the vehicles running now through a stop (or any stop of a station), or on a route
 * direction.
 */
public class VehiclePositionsLoader {

    public static SyncTask<VehiclePositionsWrapper> loadVehiclePositions(OrmApplication application, SyncManager manager,
            Callback<List<VehiclePositionsWrapper>> callback, Callback<SyncError> errorCallback, String stopId) {
        // Sends only stop_id, with no route or direction filter.
        return load(application, manager, callback, errorCallback, new QueryBuilder().add("stop_id", stopId));
    }

    public static SyncTask<VehiclePositionsWrapper> loadVehiclePositions(OrmApplication application, SyncManager manager,
            Callback<List<VehiclePositionsWrapper>> callback, Callback<SyncError> errorCallback, String routeId, int directionId) {
        // The direction id is sent as text, so direction 1 becomes "1".
        return load(application, manager, callback, errorCallback,
                new QueryBuilder().add("route_id", routeId).add("direction_id", String.valueOf(directionId)));
    }

    private static SyncTask<VehiclePositionsWrapper> load(OrmApplication application, SyncManager manager,
            Callback<List<VehiclePositionsWrapper>> callback, Callback<SyncError> errorCallback, QueryBuilder query) {
        // The query is built here, after the overload has added all of its filters.
        return SyncUtils.enqueue(application, manager, new SyncTask<>(application,
                SyncUtils.createRequest(-1L, 0L, VehiclePositionsWrapper.class, false, query.build(), null),
                callback, errorCallback));
    }

    /**
     * Gives each route direction the shape of its route id and direction id.
     */
    public static void assignShapes(MapFragment mapFragment, List<Shape> shapes, StopWrapper stopWrapper,
            List<RouteDirection> routeDirections) {
        // Null shapes leave every route direction untouched. routeDirections itself must not be
        // null.
        if (shapes == null) {
            return;
        }
        // Every shape is compared with every direction, so the work is directions times shapes.
        // When several shapes match one direction, the last matching shape in the list wins.
        for (RouteDirection routeDirection : routeDirections) {
            for (Shape shape : shapes) {
                // Route ids compare with equals, so each shape's route id must be non-null.
                // Direction ids compare as numbers.
                if (shape.getRouteId().equals(routeDirection.getRouteId()) && shape.getDirectionId() == routeDirection.getDirectionId()) {
                    routeDirection.setShape(shape);
                }
            }
        }
    }
}
