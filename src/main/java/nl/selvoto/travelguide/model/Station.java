/*
 * Holds a station's stops and derives its route directions from them.
 */
package nl.selvoto.travelguide.model;

import java.util.ArrayList;
import java.util.List;

import nl.selvoto.travelguide.model.base.Place;

/**
 * A group of stops; its route directions are those of all its stops.
 */
public class Station extends Place {

    private List<Stop> mStops;

    public List<Stop> getStops() {
        return mStops;
    }

    public void setStops(List<Stop> stops) {
        mStops = stops;
    }

    @Override
    public List<RouteDirection> getRouteDirections() {
        // Without stops, the list Place holds is returned unchanged.
        if (mStops == null) {
            return mRouteDirections;
        }
        // Otherwise a new list is built on each call: stops with 2 and 3 directions give 5,
        // repeats are kept, and stops with null lists are skipped.
        List<RouteDirection> routeDirections = new ArrayList<>();
        for (Stop stop : mStops) {
            if (stop.getRouteDirections() != null) {
                routeDirections.addAll(stop.getRouteDirections());
            }
        }
        return routeDirections;
    }
}
