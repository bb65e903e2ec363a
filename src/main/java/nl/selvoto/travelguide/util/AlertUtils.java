/*
 * Selects alerts for a stop or a route direction by matching their entity selectors, where a
 * selector field left null matches anything. Results are LinkedHashSets, so an alert matching
 * several selectors or directions appears once, in first-found order.
 */
package nl.selvoto.travelguide.util;

import android.content.res.Resources;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import nl.selvoto.travelguide.R;
import nl.selvoto.travelguide.model.Alert;
import nl.selvoto.travelguide.model.EntitySelector;
import nl.selvoto.travelguide.model.RouteDirection;
import nl.selvoto.travelguide.model.Stop;

/**
 * Picks the alerts that concern a stop or a route direction. An entity selector concerns them
 * when each of the stop, route and direction it names matches.
 */
public class AlertUtils {

    /**
     * The alerts naming the stop, and those concerning a route direction at it.
     */
    public static Collection<Alert> getAlertsForStop(Stop stop, List<Alert> alerts) {
        Set<Alert> result = new LinkedHashSet<>();
        for (Alert alert : alerts) {
            for (EntitySelector selector : alert.getEntitySelectors()) {
                // Only selectors naming this exact stop count here; a selector without a stop id
                // does not.
                if (stop.getId().equals(selector.getStopId())) {
                    result.add(alert);
                }
            }
        }
        // Then each direction at the stop adds alerts filtered with just this stop's id.
        if (stop.getRouteDirections() != null) {
            for (RouteDirection routeDirection : stop.getRouteDirections()) {
                result.addAll(getAlertsFor(stop, routeDirection, alerts));
            }
        }
        return result;
    }

    /**
     * Alerts for one route direction at one stop only.
     */
    public static Collection<Alert> getAlertsFor(Stop stop, RouteDirection routeDirection, List<Alert> alerts) {
        return filter(alerts, Collections.singleton(stop.getId()), routeDirection);
    }

    /**
     * The alerts concerning the route direction or any stop along it.
     */
    public static Collection<Alert> getAlertsForRouteDirection(RouteDirection routeDirection, List<Alert> alerts) {
        List<String> stopIds = new ArrayList<>();
        JSONArray ids = routeDirection.getStopIds();
        // A null stop id array leaves the list empty, so only selectors without a stop id can then
        // match.
        for (int i = 0; ids != null && i < ids.length(); i++) {
            stopIds.add(ids.optString(i));
        }
        return filter(alerts, stopIds, routeDirection);
    }

    public static CharSequence getAlertsText(Resources resources, Collection<Alert> alerts) {
        // The count picks the plural form and fills its placeholder.
        return resources.getQuantityString(R.plurals.alerts, alerts.size(), alerts.size());
    }

    private static Collection<Alert> filter(List<Alert> alerts, Collection<String> stopIds, RouteDirection routeDirection) {
        Set<Alert> result = new LinkedHashSet<>();
        for (Alert alert : alerts) {
            for (EntitySelector selector : alert.getEntitySelectors()) {
                // A selector with stop null, route 5 and direction null matches every direction of
                // route 5 at any stop; a selector with all three null matches everything.
                if ((selector.getStopId() == null || stopIds.contains(selector.getStopId()))
                        && (selector.getRouteId() == null || selector.getRouteId().equals(routeDirection.getRouteId()))
                        && (selector.getDirectionId() == null || selector.getDirectionId() == routeDirection.getDirectionId())) {
                    result.add(alert);
                }
            }
        }
        return result;
    }
}
