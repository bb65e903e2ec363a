/*
 * Robolectric tests of RouteDirectionDetailActivity, reached the way a user does. fromLinesTab
 * starts MainActivity, waits for the lines tab, taps a row, runs a hook, and starts the screen
 * from the intent MainActivity launched. The hook runs before the screen is created, which is how
 * the failure test points api_url at a stopped server. The tests check the header, the stop list,
 * the map markers and polyline, the intents started by tapping a stop or a marker, the error and
 * retry path, and the alert banner.
 */
package nl.selvoto.travelguide.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.stream.Collectors;
import java.util.stream.IntStream;

import de.greenrobot.event.EventBus;
import me.nortavel.ormsync.OrmApplication;
import me.nortavel.ormsync.sync.SyncManager;
import nl.selvoto.travelguide.R;
import nl.selvoto.travelguide.TestSupport;
import nl.selvoto.travelguide.event.AlertsEvent;
import nl.selvoto.travelguide.model.Alert;
import nl.selvoto.travelguide.model.Stop;
import nl.selvoto.travelguide.ui.activity.MainActivity;
import nl.selvoto.travelguide.ui.activity.RouteDirectionDetailActivity;
import nl.selvoto.travelguide.ui.fragment.GoogleMapFragment;
import nl.selvoto.travelguide.util.AlertLoader;
import stubs.api.TravelApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RouteDirectionDetailActivityTest {

    private final OrmApplication app = (OrmApplication) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.useApi();
    }

    /** Taps a row of the start's lines tab and opens the screen it starts. */
    private RouteDirectionDetailActivity fromLinesTab(int row, Runnable before) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Takes the second fragment as the lines tab, so this depends on the order the fragments
        // were added.
        ListFragment tab = (ListFragment) main.getSupportFragmentManager().getFragments().get(1);
        TestSupport.await(() -> tab.getListAdapter() != null);
        tab.getListView().performItemClick(null, row, row);
        // Runs after the tap but before the new screen exists, so a preference change here reaches
        // its first load.
        before.run();
        // getNextStartedActivity removes the intent from the shadow's queue as it returns it.
        return Robolectric.buildActivity(RouteDirectionDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private String stop(RouteDirectionDetailActivity activity) {
        // Each call consumes one started intent, so call this once per tap.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertTrue(next.hasExtra("extra_route_direction") && next.hasExtra("extra_route_direction_stop"));
        return next.<Stop>getParcelableExtra("extra_stop").getId();
    }

    @Test
    public void showsTheLineTappedInTheLinesTab() throws Exception {
        RouteDirectionDetailActivity activity = fromLinesTab(0, () -> { });
        GoogleMap map = ((GoogleMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.flMapWrapper)).getMap();
        ListView list = activity.findViewById(android.R.id.list);
        // Waits for five stops, map bounds, and more markers than stops, for example the vehicle
        // marker checked below.
        TestSupport.await(() -> list.getCount() == 5 && map.getBounds() != null && map.getMarkers().size() > 5);

        assertEquals("Line 1 Centrum - Airport", ((TextView) activity.findViewById(android.R.id.title)).getText());
        assertEquals("Direction Airport", ((TextView) activity.findViewById(android.R.id.text1)).getText());
        // The list holds the direction's stops in travel order, not sorted by id.
        assertEquals("S3 S1 S5 S6 S7", IntStream.range(0, 5).mapToObj(i -> ((Stop) list.getItemAtPosition(i)).getId())
                .collect(Collectors.joining(" ")));
        assertEquals(1, map.getPolylines().size());
        // The southwest corner matches the most southern stop's latitude to within 1e-6.
        assertEquals(51.438, map.getBounds().southwest.latitude, 1e-6);
        assertTrue(map.getMarkers().stream().anyMatch(m -> m.getIcon() == R.drawable.ic_marker_vehicle));

        // Row 1 of the list is stop S1.
        list.performItemClick(null, 1, 1);
        assertEquals("S1", stop(activity));
        // Clicking the info window of the marker titled Philips Stadion opens stop S5.
        map.getMarkers().stream().filter(m -> "Philips Stadion".equals(m.getTitle())).forEach(map::clickInfoWindow);
        assertEquals("S5", stop(activity));
    }

    @Test
    public void finishesWithoutARouteDirection() {
        // No extras, so the screen has no route direction. Only create runs.
        RouteDirectionDetailActivity activity = Robolectric.buildActivity(RouteDirectionDetailActivity.class).create().get();
        // Runs the tasks posted to the main looper, so a finish posted during create is counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showsTheErrorAndRetriesOnTheNextRefresh() throws Exception {
        // The server is started and stopped at once, so its base URL has nothing listening.
        TravelApiServer down = TravelApiServer.start(0, "stubs/api/travel-data.txt");
        down.stop();
        RouteDirectionDetailActivity activity = fromLinesTab(0, () -> PreferenceManager.getDefaultSharedPreferences(app)
                .edit().putString("api_url", down.getBaseUrl()).commit());
        View error = activity.findViewById(R.id.txtvDownloadError);
        TestSupport.await(() -> error.getVisibility() == View.VISIBLE);
        // The loading bar is hidden once the error shows.
        assertEquals(View.GONE, activity.findViewById(R.id.pbLoading).getVisibility());

        TestSupport.useApi();
        // With the API restored, refresh retries the load.
        activity.refresh();
        TestSupport.await(() -> ((ListView) activity.findViewById(android.R.id.list)).getCount() == 5);
        // A successful retry hides the error again.
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void alertBannerOpensTheAlertOrAChooser() throws Exception {
        // Alerts are loaded first, so the banner has alerts to show.
        AlertLoader.loadAlerts(app, new SyncManager(app), null);
        TestSupport.await(() -> EventBus.getDefault().getStickyEvent(AlertsEvent.class) != null);

        RouteDirectionDetailActivity activity = fromLinesTab(0, () -> { });
        // The line on row 0 has one alert, so tapping the banner opens A1 directly.
        activity.findViewById(android.R.id.text1).performClick();
        assertEquals("A1", shadowOf(activity).getNextStartedActivity().<Alert>getParcelableExtra("extra_alert").getId());

        activity = fromLinesTab(2, () -> { });
        activity.findViewById(android.R.id.text1).performClick();
        // The line on row 2 has two alerts, so the banner opens a chooser that lists them.
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, chooser.getListView().getCount());
        // Picking the second item opens alert A3.
        shadowOf(chooser).clickOnItem(1);
        assertEquals("A3", shadowOf(activity).getNextStartedActivity().<Alert>getParcelableExtra("extra_alert").getId());
    }
}
