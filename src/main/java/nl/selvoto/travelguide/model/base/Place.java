/*
 * Shared fields and getters for stops and stations: id, name, coordinates and route directions.
 */
package nl.selvoto.travelguide.model.base;

import java.util.List;

import me.nortavel.ormsync.model.OrmObject;
import nl.selvoto.travelguide.model.RouteDirection;

/**
 * A place to board: a stop or a station.
 */
public abstract class Place extends OrmObject {

    protected String mId;
    protected String mName;
    /**
     * Primitive coordinates read 0.0 when never set.
     */
    protected double mLatitude;
    protected double mLongitude;
    /**
     * Protected so Stop can set it and Station can replace its getter.
     */
    protected List<RouteDirection> mRouteDirections;

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public List<RouteDirection> getRouteDirections() {
        return mRouteDirections;
    }
}
