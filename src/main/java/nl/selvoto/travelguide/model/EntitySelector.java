package nl.selvoto.travelguide.model;

import me.nortavel.ormsync.model.OrmObject;

/**
 * What an alert concerns: a stop, a route, a route direction, or a combination.
 */
public class EntitySelector extends OrmObject {

    private String mStopId;
    private String mRouteId;
    private Integer mDirectionId;

    public String getStopId() {
        return mStopId;
    }

    public String getRouteId() {
        return mRouteId;
    }

    public Integer getDirectionId() {
        return mDirectionId;
    }
}
