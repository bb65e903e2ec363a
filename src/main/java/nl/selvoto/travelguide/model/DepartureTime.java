package nl.selvoto.travelguide.model;

import me.nortavel.ormsync.model.OrmObject;

/**
 * A trip's departure at a stop; the timestamp is in seconds since the epoch.
 */
public class DepartureTime extends OrmObject {

    private String mTripId;
    private String mStopId;
    private String mRouteId;
    private int mDirectionId;
    private String mHeadsign;
    private long mTimestamp;

    public String getTripId() {
        return mTripId;
    }

    public String getStopId() {
        return mStopId;
    }

    public String getRouteId() {
        return mRouteId;
    }

    public int getDirectionId() {
        return mDirectionId;
    }

    public long getTimestamp() {
        return mTimestamp;
    }
}
