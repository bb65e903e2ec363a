/*
 * Holds where one vehicle is: its trip, route, direction and stop, plus a location that may be
 * absent; the stop name and coordinates can be filled in after loading.
 */
package nl.selvoto.travelguide.model;

import me.nortavel.ormsync.model.OrmObject;
import nl.selvoto.travelguide.model.wrapper.VehiclePositionsWrapper;

/**
 * A vehicle on a running trip, at its last passed stop. Latitude and longitude are null when its
 * location is unknown.
 */
public class VehiclePosition extends OrmObject {

    private String mId;
    private String mTripId;
    private String mRouteId;
    /**
     * A primitive, so it reads 0 when unset, while the coordinates below are boxed and can be
     * null.
     */
    private int mDirectionId;
    private String mStopId;
    private String mStopName;
    private Double mLatitude;
    private Double mLongitude;
    /**
     * Transient: Java serialization skips the back link to the wrapper that setWrapper stores.
     */
    private transient VehiclePositionsWrapper mWrapper;

    public String getTripId() {
        return mTripId;
    }

    public String getRouteId() {
        return mRouteId;
    }

    public int getDirectionId() {
        return mDirectionId;
    }

    public String getStopId() {
        return mStopId;
    }

    public String getStopName() {
        return mStopName;
    }

    public void setStopName(String stopName) {
        mStopName = stopName;
    }

    public Double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(Double latitude) {
        mLatitude = latitude;
    }

    public Double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(Double longitude) {
        mLongitude = longitude;
    }

    public void setWrapper(VehiclePositionsWrapper wrapper) {
        mWrapper = wrapper;
    }
}
