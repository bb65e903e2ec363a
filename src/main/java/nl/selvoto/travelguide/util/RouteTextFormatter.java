/*
 * Turns route numbers and route-type codes into display text. The strings come from the context
 * held by the TravelguideConfig singleton, so that config must have a context before either format
 * is called.
 */
package nl.selvoto.travelguide.util;

import android.content.Context;

import nl.selvoto.travelguide.R;
import nl.selvoto.travelguide.constants.RouteTypes;
import nl.selvoto.travelguide.data.TravelguideConfig;

public class RouteTextFormatter {

    /**
     * A bare route number reads "Line 1"; a route name stays as it is.
     */
    public static CharSequence format(String route) {
        // Only an all-digit string counts as a number: "12" is placed into the route_number
        // string, while "12a" and null come back unchanged.
        return route != null && route.matches("\\d+") ? getContext().getString(R.string.route_number, route) : route;
    }

    /**
     * The name of a route type, such as "Bus".
     */
    public static CharSequence format(int routeType) {
        switch (routeType) {
            case RouteTypes.TRAM:
                return getContext().getString(R.string.route_type_tram);
            case RouteTypes.METRO:
                return getContext().getString(R.string.route_type_metro);
            case RouteTypes.RAIL:
                return getContext().getString(R.string.route_type_rail);
            case RouteTypes.FERRY:
                return getContext().getString(R.string.route_type_ferry);
            // Any code not matched above shows as bus, including codes unknown to this switch.
            default:
                return getContext().getString(R.string.route_type_bus);
        }
    }

    private static Context getContext() {
        return TravelguideConfig.getInstance().getContext();
    }
}
