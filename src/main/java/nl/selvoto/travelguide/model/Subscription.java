package nl.selvoto.travelguide.model;

import me.nortavel.ormsync.model.OrmObject;

/**
 * Notifications for a stop, or for one route direction at a stop. mId is the server's id.
 */
public class Subscription extends OrmObject {

    private String mId;
    private String mStopId;
    private String mRouteId;
    private String mDirectionId;

    public String getId() {
        return mId;
    }

    public String getStopId() {
        return mStopId;
    }

    public void setStopId(String stopId) {
        mStopId = stopId;
    }

    public String getRouteId() {
        return mRouteId;
    }

    public void setRouteId(String routeId) {
        mRouteId = routeId;
    }

    public String getDirectionId() {
        return mDirectionId;
    }

    public void setDirectionId(String directionId) {
        mDirectionId = directionId;
    }
}
