/*
 * A service alert as parsed from the API: id, cause code, description, and what it concerns. It
 * carries the time ranges when it holds, and the routes, entity selectors and stops it touches.
 * All fields are read-only.
 */
package nl.selvoto.travelguide.model;

import java.util.List;

import me.nortavel.ormsync.model.OrmObject;

public class Alert extends OrmObject {

    private String mId;
    /**
     * Shown through AlertCauses.getStringResource in the alert list.
     */
    private String mCause;
    private String mDescription;
    private List<AlertTimeRange> mTimeRanges;
    private List<Route> mRoutes;
    /**
     * Which stops, routes or route directions the alert applies to.
     */
    private List<EntitySelector> mEntitySelectors;
    private List<Stop> mStops;

    public String getId() {
        return mId;
    }

    public String getCause() {
        return mCause;
    }

    public String getDescription() {
        return mDescription;
    }

    public List<AlertTimeRange> getTimeRanges() {
        return mTimeRanges;
    }

    public List<Route> getRoutes() {
        return mRoutes;
    }

    public List<EntitySelector> getEntitySelectors() {
        return mEntitySelectors;
    }

    public List<Stop> getStops() {
        return mStops;
    }
}
