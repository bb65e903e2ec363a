/*
 * Draws one centred vehicle marker, without a title, for each position that has both coordinates.
 */
package nl.selvoto.travelguide.ui.renderer;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import nl.selvoto.travelguide.R;
import nl.selvoto.travelguide.model.DepartureTime;
import nl.selvoto.travelguide.model.VehiclePosition;
import nl.selvoto.travelguide.ui.fragment.MapFragment;

/**
 * Puts a marker on the map for each vehicle with a known location.
 */
public class VehiclePositionRenderer {

    public void render(Context context, MapFragment map, List<VehiclePosition> positions, List<DepartureTime> departureTimes) {
        // A null list draws nothing.
        if (positions == null) {
            return;
        }
        for (VehiclePosition position : positions) {
            // A position missing either coordinate is skipped, since both are boxed and may be
            // null.
            if (position.getLatitude() != null && position.getLongitude() != null) {
                // Anchors 0.5, 0.5 place the icon's centre on the point.
                map.addMarker(new LatLng(position.getLatitude(), position.getLongitude()), R.drawable.ic_marker_vehicle,
                        null, 0.5f, 0.5f, true);
            }
        }
    }
}
