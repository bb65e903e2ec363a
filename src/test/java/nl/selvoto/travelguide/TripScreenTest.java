/*
 * Robolectric tests of the trip detail screen. The first test loads route R1, direction 0, from
 * the test API and opens the screen for the first departure of that direction from its first stop.
 * It then waits until the map reports bounds and checks the title, the rows, the selected row, the
 * route line, the stop markers and the bounds against that data. The second test opens the screen
 * with only a timestamp and checks that it finishes without adding the map fragment.
 */
package nl.selvoto.travelguide;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.nortavel.ormsync.sync.SyncManager;
import nl.selvoto.travelguide.adapter.DepartureTimeAdapter;
import nl.selvoto.travelguide.model.DepartureTime;
import nl.selvoto.travelguide.model.RouteDirection;
import nl.selvoto.travelguide.model.Stop;
import nl.selvoto.travelguide.model.wrapper.RouteDirectionWrapper;
import nl.selvoto.travelguide.ui.activity.RouteDirectionTimeDetailActivity;
import nl.selvoto.travelguide.ui.fragment.GoogleMapFragment;
import nl.selvoto.travelguide.util.RouteDirectionLoader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TripScreenTest {

    private final TravelguideApplication app = (TravelguideApplication) RuntimeEnvironment.getApplication();

    @Test
    public void showsTheTripFromItsFirstStop() throws Exception {
        // Points api_url at the test server before any loading starts.
        TestSupport.useApi();
        List<RouteDirectionWrapper> loaded = new ArrayList<>();
        // The error callback is null, so a failed load leaves loaded empty, and the await below
        // then times out after ten seconds.
        RouteDirectionLoader.loadRouteDirection(app, new SyncManager(app), loaded::addAll, null, "R1", 0);
        TestSupport.await(() -> !loaded.isEmpty());
        RouteDirection direction = loaded.get(0).getRouteDirection();
        // The direction's first stop serves as the stop, the route-direction stop and the origin
        // alike.
        Stop origin = loaded.get(0).getStops().get(0);
        DepartureTime departure = direction.getDepartureTimes().get(0);
        // The trip id and timestamp come from the same departure, so the screen shows that run.
        Intent intent = new Intent(app, RouteDirectionTimeDetailActivity.class)
                .putExtra("extra_route_direction", direction).putExtra("extra_stop", origin)
                .putExtra("extra_route_direction_stop", origin).putExtra("extra_trip_id", departure.getTripId())
                .putExtra("extra_timestamp", departure.getTimestamp());
        RouteDirectionTimeDetailActivity activity = Robolectric.buildActivity(RouteDirectionTimeDetailActivity.class, intent).setup().get();
        DepartureTimeAdapter adapter = (DepartureTimeAdapter) ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
        GoogleMap map = ((GoogleMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.flMapWrapper)).getMap();
        // Runs the main looper until the map reports bounds, which the assertions below need.
        TestSupport.await(() -> map.getBounds() != null);

        // The title is the stop name followed by the departure time as HH:mm in the default time
        // zone, so a departure at 08:15 local gives "Markt 08:15".
        assertEquals("Markt " + new SimpleDateFormat("HH:mm").format(new Date(departure.getTimestamp() * 1000)),
                activity.getTitle().toString());
        // Five rows, matching the five stop markers counted below.
        assertEquals(5, adapter.getCount());
        // The selected row is the departure the screen was opened for.
        assertEquals(departure.getTimestamp(), adapter.getSelected().departure.getTimestamp());
        // The first row is the origin stop.
        assertEquals(origin.getId(), adapter.getItem(0).stop.getId());
        // The trip's route is drawn as one polyline.
        assertEquals(1, map.getPolylines().size());
        int stops = 0;
        // Only markers with the stop icon are counted.
        for (Marker marker : map.getMarkers()) {
            stops += marker.getIcon() == R.drawable.ic_marker_stop ? 1 : 0;
        }
        assertEquals(5, stops);
        // The bounds are compared within 1e-6 degrees. The southwest corner holds the smallest
        // latitude and longitude among the fitted points.
        assertEquals(51.438, map.getBounds().southwest.latitude, 1e-6);
        assertEquals(5.3923, map.getBounds().southwest.longitude, 1e-6);
    }

    @Test
    public void finishesWithoutATripId() {
        RouteDirectionTimeDetailActivity activity = Robolectric.buildActivity(RouteDirectionTimeDetailActivity.class,
                new Intent(app, RouteDirectionTimeDetailActivity.class).putExtra("extra_timestamp", 1L)).create().get();
        // Runs pending main-thread work before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // No map fragment is added when the screen finishes early.
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.flMapWrapper));
    }
}
