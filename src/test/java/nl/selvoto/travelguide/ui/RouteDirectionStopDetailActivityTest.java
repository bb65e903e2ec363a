/*
 * Robolectric tests for the screen of one route direction at one stop. start loads a stop through
 * StopNameFormatter.loadStop and takes its first route direction. It slips a departure from ten
 * minutes ago in front of that direction's times, then launches the activity with the stop,
 * direction and direction-stop as extras. The tests check the departure list, header texts, alert
 * warning and map. They also check opening a trip and saving or deleting a subscription through
 * the notification dialog, either locally or through an account. SubscriptionChangedEvents are
 * collected only after start has registered the test on the default EventBus.
 */
package nl.selvoto.travelguide.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import me.nortavel.ormprovider.dao.Dao;
import me.nortavel.ormsync.model.OrmObject;
import me.nortavel.ormsync.sync.SyncManager;
import nl.selvoto.travelguide.R;
import nl.selvoto.travelguide.TestSupport;
import nl.selvoto.travelguide.TravelguideApplication;
import nl.selvoto.travelguide.adapter.StopDepartureTimeAdapter;
import nl.selvoto.travelguide.event.*;
import nl.selvoto.travelguide.model.*;
import nl.selvoto.travelguide.model.wrapper.StopWrapper;
import nl.selvoto.travelguide.ui.activity.*;
import nl.selvoto.travelguide.ui.fragment.GoogleMapFragment;
import nl.selvoto.travelguide.util.AlertLoader;
import nl.selvoto.travelguide.util.StopNameFormatter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RouteDirectionStopDetailActivityTest {

    private final TravelguideApplication app = (TravelguideApplication) RuntimeEnvironment.getApplication();
    /**
     * Copy of the direction's departures taken before the past one is inserted, so it holds only
     * what the screen is expected to list.
     */
    private List<DepartureTime> upcoming;
    private RouteDirectionStopDetailActivity activity;
    /**
     * Filled by onEvent, which greenrobot EventBus calls by its name for each posted
     * SubscriptionChangedEvent once start has registered this object.
     */
    public final List<SubscriptionChangedEvent> events = new ArrayList<>();

    public void onEvent(SubscriptionChangedEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() {
        TestSupport.useApi();
    }

    /**
     * Loads the stop asynchronously: loadStop hands its wrappers to loaded::addAll, and the wait
     * ends once at least one has arrived, so index 0 is then safe.
     */
    private void start(String stopId) throws Exception {
        EventBus.getDefault().register(this);
        List<StopWrapper> loaded = new ArrayList<>();
        StopNameFormatter.loadStop(app, new SyncManager(app), loaded::addAll, null, stopId, false);
        TestSupport.await(() -> !loaded.isEmpty());
        Stop stop = loaded.get(0).getStop();
        RouteDirection direction = stop.getRouteDirections().get(0);
        upcoming = new ArrayList<>(direction.getDepartureTimes());
        // Inserted at index 0 of the list held by the direction that is then put in the intent, so
        // the activity receives it first. The timestamp is in seconds, so now/1000 - 600 lies ten
        // minutes in the past.
        direction.getDepartureTimes().add(0, OrmObject.fromJson(new JSONObject()
                .put("timestamp", System.currentTimeMillis() / 1000 - 600), DepartureTime.class));
        activity = Robolectric.buildActivity(RouteDirectionStopDetailActivity.class, new Intent()
                .putExtra("extra_stop", stop).putExtra("extra_route_direction", direction)
                .putExtra("extra_route_direction_stop", direction.getRouteDirectionStop())).setup().get();
    }

    /**
     * Selecting the menu item shows the dialog fragment, but the fragment is looked up by tag only
     * after the main looper has been idled. The click then goes to the given button of that
     * fragment's AlertDialog.
     */
    private void clickInDialog(int button) {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.mnNotification));
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("NotificationSettingsDialog");
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads which drawable resource the notification item's icon was built from, so the tests can
     * tell the on and off states apart by resource id.
     */
    private int icon() {
        return shadowOf(shadowOf(activity).getOptionsMenu().findItem(R.id.mnNotification).getIcon()).getCreatedFromResId();
    }

    @Test
    public void showsTheUpcomingDeparturesAndMapAndOpensATrip() throws Exception {
        // Alerts are loaded and their sticky event awaited before the screen starts, so the
        // warning row checked below can be shown for S5.
        AlertLoader.loadAlerts(app, new SyncManager(app), null);
        TestSupport.await(() -> EventBus.getDefault().getStickyEvent(AlertsEvent.class) != null);
        start("S5");
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        StopDepartureTimeAdapter adapter = (StopDepartureTimeAdapter) list.getAdapter();
        GoogleMap map = ((GoogleMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.flMapWrapper)).getMap();
        // Same count as the copied list: the departure from ten minutes ago added in start is not
        // listed.
        assertEquals(upcoming.size(), adapter.getCount());
        TestSupport.await(() -> list.getEmptyView().getId() == R.id.txtvNoTimes && map.getPolylines().size() == 1);

        assertEquals("Philips Stadion", activity.getTitle().toString());
        assertEquals("Line 1 Centrum - Airport", text(android.R.id.text1));
        assertEquals("Direction Airport", text(android.R.id.text2));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llWarning).getVisibility());
        assertEquals(upcoming.get(0).getTimestamp(), adapter.getDepartureTime(0).getTimestamp());
        // Six stop markers in all, exactly one of them with the themed icon. The wait below for
        // more than six markers therefore needs at least one further marker.
        assertEquals(5, map.getMarkers().stream().filter(m -> m.getIcon() == R.drawable.ic_marker_stop).count());
        assertEquals(1, map.getMarkers().stream().filter(m -> m.getIcon() == R.drawable.ic_marker_stop_theme).count());
        TestSupport.await(() -> map.getMarkers().size() > 6); // vehicles

        // Row 1 is used, and its departure's timestamp and trip id, the direction and both stop
        // extras must all reach the trip screen's intent.
        shadowOf(list).performItemClick(1);
        Intent trip = shadowOf(activity).getNextStartedActivity();
        assertEquals(RouteDirectionTimeDetailActivity.class.getName(), trip.getComponent().getClassName());
        DepartureTime time = adapter.getDepartureTime(1);
        assertEquals(time.getTimestamp(), trip.getLongExtra("extra_timestamp", 0));
        assertEquals(time.getTripId(), trip.getStringExtra("extra_trip_id"));
        assertEquals("R1", ((RouteDirection) trip.getParcelableExtra("extra_route_direction")).getRouteId());
        for (String key : new String[]{"extra_stop", "extra_route_direction_stop"}) {
            assertEquals("S5", ((Stop) trip.getParcelableExtra(key)).getId());
        }
        // A copy of the same intent without the route direction extra must make the activity
        // finish during create.
        Intent noDirection = new Intent(activity.getIntent());
        noDirection.removeExtra("extra_route_direction");
        assertTrue(Robolectric.buildActivity(RouteDirectionStopDetailActivity.class, noDirection).create().get().isFinishing());
    }

    @Test
    public void savesAndDeletesALocalSubscription() throws Exception {
        // S1 shows no warning and starts with the notification icon off.
        start("S1");
        assertEquals(View.GONE, activity.findViewById(R.id.llWarning).getVisibility());
        assertEquals(R.drawable.ic_menu_notification_off, icon());
        Dao<Subscription> dao = new Dao<>(app, Subscription.class);

        // Positive saves a local Subscription for route R1, direction 0, and the first event must
        // carry that same row.
        clickInDialog(DialogInterface.BUTTON_POSITIVE);
        TestSupport.await(() -> icon() == R.drawable.ic_menu_notification);
        Subscription saved = dao.query("mRouteId = ? AND mDirectionId = ?", "R1", "0").getFirst();
        assertNotNull(saved);
        assertEquals(saved.getRowId(), events.get(0).getSubscription().getRowId());

        // Neutral deletes it: the icon turns off, the table is empty and a second event has been
        // posted.
        clickInDialog(DialogInterface.BUTTON_NEUTRAL);
        TestSupport.await(() -> icon() == R.drawable.ic_menu_notification_off);
        assertTrue(dao.query(null).isEmpty());
        assertEquals(2, events.size());
    }

    @Test
    public void savesUpdatesAndDeletesOnTheServerWithAnAccountAndKeepsARefusedDelete() throws Exception {
        Account account = new Account();
        account.setSubscriptions(new ArrayList<>());
        // The sticky AccountEvent makes the screen go through the account. Its list starts empty
        // so added subscriptions can be counted.
        EventBus.getDefault().postSticky(new AccountEvent(account));
        start("S1");

        clickInDialog(DialogInterface.BUTTON_POSITIVE);
        TestSupport.await(() -> icon() == R.drawable.ic_menu_notification);
        // The created subscription must come back with an id, which the server assigns.
        assertNotNull(account.getSubscriptions().get(0).getId());
        // A second positive updates rather than adds: one subscription remains, and the change
        // shows up only as a second event.
        clickInDialog(DialogInterface.BUTTON_POSITIVE);
        TestSupport.await(() -> events.size() == 2);
        assertEquals(1, account.getSubscriptions().size());
        clickInDialog(DialogInterface.BUTTON_NEUTRAL);
        TestSupport.await(() -> events.size() == 3);
        assertEquals(R.drawable.ic_menu_notification_off, icon());
        assertTrue(account.getSubscriptions().isEmpty());

        // A subscription with an id the server does not know, for the same stop, route and
        // direction, added to the account by hand.
        Subscription unknown = OrmObject.fromJson(new JSONObject()
                .put("id", "999").put("stop_id", "S1").put("route_id", "R1").put("direction_id", "0"), Subscription.class);
        account.getSubscriptions().add(unknown);
        // Deleting it is expected to fail: the wait is for an AlertDialog on screen with the small
        // progress bar hidden again. After that the subscription must still be in the account, and
        // no fourth event may have been posted.
        clickInDialog(DialogInterface.BUTTON_NEUTRAL);
        TestSupport.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && activity.findViewById(R.id.pbLoadingSmall).getVisibility() == View.GONE);
        assertEquals(unknown, account.getSubscriptions().get(0));
        assertEquals(3, events.size());
    }
}
