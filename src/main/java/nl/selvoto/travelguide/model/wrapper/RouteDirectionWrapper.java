/*
 * Bundles one route direction with the stops along it; both getters return the stored values, null
 * when never set.
 */
package nl.selvoto.travelguide.model.wrapper;

import java.util.List;

import me.nortavel.ormsync.model.OrmObject;
import nl.selvoto.travelguide.model.RouteDirection;
import nl.selvoto.travelguide.model.Stop;

/**
 * A route direction with its shape and its stops.
 */
public class RouteDirectionWrapper extends OrmObject {

    private RouteDirection mRouteDirection;
    private List<Stop> mStops;

    public RouteDirection getRouteDirection() {
        return mRouteDirection;
    }

    public List<Stop> getStops() {
        return mStops;
    }
}
