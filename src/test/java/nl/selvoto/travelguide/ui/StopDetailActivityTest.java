/*
 * Robolectric tests for StopDetailActivity, which lists the route directions through a stop or
 * station and draws their shapes on a map. setUp loads alerts and waits for the sticky AlertsEvent
 * first, so alert rows can appear. The screen is opened in three ways: from a row of the first tab
 * of MainActivity, directly with only a stop extra, or with the map made ready only after the stop
 * has loaded. The tests check titles, list rows, alerts, trip navigation, shapes after refresh,
 * and starring a stop locally or through an account posted as a sticky AccountEvent.
 */
package nl.selvoto.travelguide.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;

import de.greenrobot.event.EventBus;
import me.nortavel.ormprovider.dao.Dao;
import me.nortavel.ormsync.model.OrmObject;
import me.nortavel.ormsync.sync.SyncManager;
import nl.selvoto.travelguide.R;
import nl.selvoto.travelguide.TestSupport;
import nl.selvoto.travelguide.TravelguideApplication;
import nl.selvoto.travelguide.adapter.StopAdapter;
import nl.selvoto.travelguide.event.AccountEvent;
import nl.selvoto.travelguide.event.AlertsEvent;
import nl.selvoto.travelguide.model.*;
import nl.selvoto.travelguide.model.wrapper.StopWrapper;
import nl.selvoto.travelguide.ui.activity.*;
import nl.selvoto.travelguide.ui.fragment.GoogleMapFragment;
import nl.selvoto.travelguide.util.AlertLoader;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StopDetailActivityTest {

    private final TravelguideApplication app = (TravelguideApplication) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.useApi();
        AlertLoader.loadAlerts(app, new SyncManager(app), null);
        TestSupport.await(() -> EventBus.getDefault().getStickyEvent(AlertsEvent.class) != null);
    }

    /**
     * Returns only once the list has rows, the map fragment has a map, and the activity's
     * stopWrapper field is set, so every later lookup has something to read.
     */
    private static StopDetailActivity start(Intent intent) throws Exception {
        StopDetailActivity activity = Robolectric.buildActivity(StopDetailActivity.class, intent).setup().get();
        TestSupport.await(() -> rows(activity).getCount() > 0 && map(activity) != null && wrapper(activity) != null);
        return activity;
    }

    private static StickyListHeadersListView rows(StopDetailActivity activity) {
        return (StickyListHeadersListView) activity.findViewById(android.R.id.list);
    }

    /**
     * Joins each row's route id and direction id with a trailing space. For example, rows R2/0 and
     * R2/1 give "R20 R21 ".
     */
    private static String directions(StopDetailActivity activity) {
        String s = "";
        for (int i = 0; i < rows(activity).getCount(); i++) {
            RouteDirection rd = (RouteDirection) rows(activity).getItemAtPosition(i);
            s += rd.getRouteId() + rd.getDirectionId() + " ";
        }
        return s;
    }

    private static GoogleMap map(StopDetailActivity activity) {
        GoogleMapFragment f = (GoogleMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.flMapWrapper);
        return f == null ? null : f.getMap();
    }

    /**
     * Reads the private field stopWrapper by reflection, so renaming that field breaks every wait
     * that uses it.
     */
    private static StopWrapper wrapper(StopDetailActivity activity) {
        return ReflectionHelpers.getField(activity, "stopWrapper");
    }

    /** Opens the stop screen from the row of the stops tab with that id. */
    private static StopDetailActivity fromStopsTab(String id) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListFragment tab = (ListFragment) main.getSupportFragmentManager().getFragments().get(0);
        TestSupport.await(() -> tab.getListAdapter() != null);
        // Walks the adapter rows until one has the wanted id, so the row index matches however the
        // tab orders its places.
        int row = 0;
        while (!((StopAdapter) tab.getListAdapter()).getPlace(row).getId().equals(id)) row++;
        shadowOf(tab.getListView()).performItemClick(row);
        // The detail screen is built from the intent MainActivity actually started, so these tests
        // also cover the extras that the tab sends.
        return start(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void opensFromTheStopsTab() throws Exception {
        StopDetailActivity activity = fromStopsTab("S2");

        assertEquals("Station Perron B", activity.getTitle().toString());
        // S2 is served by routes R2 and R3 in both directions, and the map is expected to draw
        // four polylines, one per direction.
        assertEquals("R20 R21 R30 R31 ", directions(activity));
        assertNotNull(wrapper(activity).getShapes());
        TestSupport.await(() -> map(activity).getPolylines().size() == 4);

        // With a single alert for this stop, a click on text1 opens alert A3 directly.
        activity.findViewById(android.R.id.text1).performClick();
        assertEquals("A3", ((Alert) shadowOf(activity).getNextStartedActivity().getParcelableExtra("extra_alert")).getId());

        // StickyListHeadersListView wraps a plain ListView, and the click has to go to that
        // wrapped list.
        shadowOf(rows(activity).getWrappedList()).performItemClick(1);
        Intent row = shadowOf(activity).getNextStartedActivity();
        assertEquals(RouteDirectionStopDetailActivity.class.getName(), row.getComponent().getClassName());
        assertEquals("S2", ((Stop) row.getParcelableExtra("extra_stop")).getId());
        RouteDirection rd = row.getParcelableExtra("extra_route_direction");
        assertEquals("R2", rd.getShape().getRouteId());
        assertEquals("S2", ((Stop) row.getParcelableExtra("extra_route_direction_stop")).getId());
        // After refresh, the wrapper is expected to hold no shapes.
        activity.refresh();
        TestSupport.await(() -> wrapper(activity).getShapes() == null);
        // With no stop extra at all, the activity finishes during create.
        assertTrue(Robolectric.buildActivity(StopDetailActivity.class, new Intent()).create().get().isFinishing());
    }

    @Test
    public void showsAndStarsAStationFromTheStopsTab() throws Exception {
        StopDetailActivity activity = fromStopsTab("ST1");

        assertEquals("Eindhoven Centraal", activity.getTitle().toString());
        assertEquals("R10 R11 R20 R21 R30 R31 ", directions(activity));
        // Waits until at least one vehicle marker is drawn for the station's trips.
        TestSupport.await(() -> map(activity).getMarkers().stream().anyMatch(m -> m.getIcon() == R.drawable.ic_marker_vehicle));

        // The left compound drawable marks the alert row. With two alerts, a click opens a chooser
        // instead of an alert, and item 1 must open that alert.
        assertNotNull(((TextView) activity.findViewById(android.R.id.text1)).getCompoundDrawables()[0]);
        activity.findViewById(android.R.id.text1).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, chooser.getListView().getCount());
        shadowOf(chooser).clickOnItem(1);
        Alert chosen = shadowOf(activity).getNextStartedActivity().getParcelableExtra("extra_alert");
        assertEquals(((Alert) chooser.getListView().getItemAtPosition(1)).getId(), chosen.getId());

        // This account was never given a list, but after starring, getSubscriptions must hold the
        // new ST1 subscription.
        Account account = new Account();
        EventBus.getDefault().postSticky(new AccountEvent(account));
        MenuItem star = shadowOf(activity).getOptionsMenu().findItem(R.id.mnStar);
        activity.onOptionsItemSelected(star);
        // The test treats the star's return to the enabled state as the sign that the request has
        // finished.
        TestSupport.await(star::isEnabled);
        assertEquals("ST1", account.getSubscriptions().get(0).getStopId());
        assertEquals(R.drawable.ic_star, shadowOf(star.getIcon()).getCreatedFromResId());
        // The default EventBus is shared across tests, so the sticky account is removed so that it
        // cannot affect later tests.
        EventBus.getDefault().removeAllStickyEvents();
    }

    @Test
    public void starSubscribesLocallyOrWithAnAccount() throws Exception {
        // A stop parsed from JSON with only an id and a name, passed as extra_stop_view_model, so
        // nothing comes from the stops tab.
        Stop s1 = OrmObject.fromJson(new JSONObject("{\"id\":\"S1\",\"name\":\"Station Perron A\"}"), Stop.class);
        StopDetailActivity activity = Robolectric.buildActivity(StopDetailActivity.class,
                new Intent().putExtra("extra_stop_view_model", s1)).setup().get();
        MenuItem star = shadowOf(activity).getOptionsMenu().findItem(R.id.mnStar);
        Dao<Subscription> dao = new Dao<>(app, Subscription.class);

        // Without an account, a star saves a local Subscription for S1 and a second star deletes
        // it, switching the icon between ic_star and ic_star_off.
        activity.onOptionsItemSelected(star);
        TestSupport.await(star::isEnabled);
        assertNotNull(dao.query("mStopId = ? AND mRouteId = ?", "S1", null).getFirst());
        assertEquals(R.drawable.ic_star, shadowOf(star.getIcon()).getCreatedFromResId());
        activity.onOptionsItemSelected(star);
        TestSupport.await(star::isEnabled);
        assertNull(dao.query("mStopId = ?", "S1").getFirst());
        assertEquals(R.drawable.ic_star_off, shadowOf(star.getIcon()).getCreatedFromResId());

        // With an account holding an empty list, starring adds a subscription with a server id to
        // that list, and unstarring removes it. The local table stays empty throughout.
        Account account = new Account();
        account.setSubscriptions(new ArrayList<>());
        EventBus.getDefault().postSticky(new AccountEvent(account));
        activity.onOptionsItemSelected(star);
        TestSupport.await(star::isEnabled);
        assertEquals("S1", account.getSubscriptions().get(0).getStopId());
        assertNotNull(account.getSubscriptions().get(0).getId());
        assertEquals(R.drawable.ic_star, shadowOf(star.getIcon()).getCreatedFromResId());
        activity.onOptionsItemSelected(star);
        TestSupport.await(star::isEnabled);
        assertEquals(0, account.getSubscriptions().size());
        assertNull(dao.query("mStopId = ?", "S1").getFirst());

        // Starred before signing in with an account that has no list: nothing to delete remotely.
        EventBus.getDefault().removeAllStickyEvents();
        // Starred locally first, then an account whose subscription list was never set is posted.
        activity.onOptionsItemSelected(star);
        TestSupport.await(star::isEnabled);
        EventBus.getDefault().postSticky(new AccountEvent(new Account()));
        activity.onOptionsItemSelected(star);
        // Checked with no wait: the click must finish at once, with the star still enabled and the
        // small progress bar hidden.
        assertTrue(star.isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.pbLoadingSmall).getVisibility());
        EventBus.getDefault().removeAllStickyEvents();
    }

    @Test
    public void drawsTheShapesOnceTheMapIsReadyWhenTheStopLoadedFirst() throws Exception {
        Stop s2 = OrmObject.fromJson(new JSONObject("{\"id\":\"S2\",\"name\":\"Station Perron B\"}"), Stop.class);
        // The activity is created, started and resumed but not yet made visible, so the stop and
        // its shapes can finish loading before the map is awaited.
        ActivityController<StopDetailActivity> controller = Robolectric.buildActivity(StopDetailActivity.class,
                new Intent().putExtra("extra_stop_view_model", s2)).create().start().resume();
        StopDetailActivity activity = controller.get();
        TestSupport.await(() -> wrapper(activity) != null && wrapper(activity).getShapes() != null);
        // Lets one second of queued main-looper work run before the activity becomes visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        controller.visible();
        TestSupport.await(() -> map(activity) != null);
        // Once the map exists, a refresh must lead to all four shapes being drawn on it.
        activity.refresh();
        TestSupport.await(() -> map(activity).getPolylines().size() == 4);
    }
}
