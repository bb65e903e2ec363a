package nl.selvoto.travelguide.model;

import me.nortavel.ormsync.model.OrmObject;

/**
 * The line of a route direction as an encoded polyline.
 */
public class Shape extends OrmObject {

    private String mId;
    private String mRouteId;
    private int mDirectionId;
    private String mPolyline;

    public String getRouteId() {
        return mRouteId;
    }

    public int getDirectionId() {
        return mDirectionId;
    }

    public String getPolyline() {
        return mPolyline;
    }
}
