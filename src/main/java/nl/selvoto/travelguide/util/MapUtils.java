/*
 * Helpers that draw on a MapFragment and measure stops: a route becomes one polyline, each stop
 * becomes a stop-icon marker, and getBounds computes the smallest box around a list of stops so a
 * caller can fit the camera to it.
 */
package nl.selvoto.travelguide.util;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Collections;
import java.util.List;

import nl.selvoto.travelguide.R;
import nl.selvoto.travelguide.model.Stop;
import nl.selvoto.travelguide.ui.fragment.MapFragment;

public class MapUtils {

    public static void drawRoute(Context context, MapFragment map, List<LatLng> points, boolean highlighted) {
        // A null point list draws nothing; otherwise the route is passed on as a list holding one
        // polyline.
        if (points != null) {
            map.drawPolylines(Collections.singletonList(points), highlighted);
        }
    }

    /**
     * A marker per stop; titled with the stop's name (for its info window) when asked.
     */
    public static void drawStops(Resources resources, MapFragment map, List<Stop> stops, boolean titled) {
        // A null stop list adds no markers; the title is left null when titled is false.
        if (stops != null) {
            for (Stop stop : stops) {
                map.addMarker(new LatLng(stop.getLatitude(), stop.getLongitude()), R.drawable.ic_marker_stop,
                        titled ? StopNameFormatter.format(stop.getName()) : null, 0.5f, 0.5f, true);
            }
        }
    }

    public static LatLngBounds getBounds(List<Stop> stops) {
        // LatLngBounds.Builder.build throws IllegalStateException when no point was included, so
        // stops must be non-null and non-empty here.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Stop stop : stops) {
            builder.include(new LatLng(stop.getLatitude(), stop.getLongitude()));
        }
        return builder.build();
    }
}
