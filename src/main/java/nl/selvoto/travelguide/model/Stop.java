/*
 * A boarding stop with a full name; its route directions are set from outside into the field Place
 * holds.
 */
package nl.selvoto.travelguide.model;

import java.util.List;

import nl.selvoto.travelguide.model.base.Place;
import nl.selvoto.travelguide.model.wrapper.StopWrapper;

public class Stop extends Place {

    private String mFullName;
    /**
     * Transient, so Java serialization leaves the wrappers out.
     */
    private transient List<StopWrapper> mStopWrappers;

    public String getFullName() {
        return mFullName;
    }

    public void setRouteDirections(List<RouteDirection> routeDirections) {
        mRouteDirections = routeDirections;
    }

    public void setStopWrappers(List<StopWrapper> stopWrappers) {
        mStopWrappers = stopWrappers;
    }
}
