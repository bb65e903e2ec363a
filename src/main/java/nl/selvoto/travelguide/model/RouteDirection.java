/*
 * One direction of a route, holding the route, its headsign, stop ids, an optional shape and
 * departures. mStop and the wrapper list are set by the app after loading and are transient.
 * compareTo orders by the route's short name, shorter names first and then alphabetically. Equal
 * names are then ordered by direction id, which puts a route's directions next to each other for
 * the sticky headers.
 */
package nl.selvoto.travelguide.model;

import org.json.JSONArray;

import java.util.List;

import me.nortavel.ormsync.model.OrmObject;
import nl.selvoto.travelguide.model.wrapper.RouteDirectionWrapper;

/**
 * One direction of a route: its stops in order (stop_ids), its line, and, where it was loaded for
 * a stop, that stop and the departures there. Ordered by route number, then direction.
 */
public class RouteDirection extends OrmObject implements Comparable<RouteDirection> {

    private Route mRoute;
    private String mRouteId;
    private int mDirectionId;
    private String mHeadsign;
    /**
     * Kept as the raw JSON array of ids, in the direction's stop order.
     */
    private JSONArray mStopIds;
    private Shape mShape;
    private List<DepartureTime> mDepartureTimes;
    private Stop mRouteDirectionStop;
    /**
     * Transient, unlike mRouteDirectionStop; set only through setStop.
     */
    private transient Stop mStop;
    private transient List<RouteDirectionWrapper> mRouteDirectionWrappers;

    public Route getRoute() {
        return mRoute;
    }

    public String getRouteId() {
        return mRouteId;
    }

    public int getDirectionId() {
        return mDirectionId;
    }

    public String getHeadsign() {
        return mHeadsign;
    }

    public JSONArray getStopIds() {
        return mStopIds;
    }

    public Shape getShape() {
        return mShape;
    }

    public void setShape(Shape shape) {
        mShape = shape;
    }

    public List<DepartureTime> getDepartureTimes() {
        return mDepartureTimes;
    }

    public void setDepartureTimes(List<DepartureTime> departureTimes) {
        mDepartureTimes = departureTimes;
    }

    public Stop getRouteDirectionStop() {
        return mRouteDirectionStop;
    }

    public Stop getStop() {
        return mStop;
    }

    public void setStop(Stop stop) {
        mStop = stop;
    }

    public List<RouteDirectionWrapper> getRouteDirectionWrappers() {
        return mRouteDirectionWrappers;
    }

    public void setRouteDirectionWrappers(List<RouteDirectionWrapper> routeDirectionWrappers) {
        mRouteDirectionWrappers = routeDirectionWrappers;
    }

    @Override
    public int compareTo(RouteDirection other) {
        String name = mRoute.getShortName();
        String otherName = other.mRoute.getShortName();
        // Length first makes numeric names sort by value: "9" before "10" before "12". Names of
        // equal length compare as strings, so "11" comes before "10A". Both routes and their short
        // names must be non-null.
        int byRoute = name.length() != otherName.length() ? name.length() - otherName.length() : name.compareTo(otherName);
        // Direction ids then break ties, for example direction 0 before 1 of the same route.
        return byRoute != 0 ? byRoute : mDirectionId - other.mDirectionId;
    }
}
