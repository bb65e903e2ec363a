package nl.selvoto.travelguide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import me.nortavel.ormprovider.dao.Dao;
import me.nortavel.ormprovider.query.QueryBuilder;
import me.nortavel.ormsync.error.SyncError;
import me.nortavel.ormsync.listener.Callback;
import me.nortavel.ormsync.sync.SyncManager;
import me.nortavel.ormsync.sync.SyncTask;
import me.nortavel.ormsync.util.SyncUtils;
import nl.selvoto.travelguide.event.AlertsEvent;
import nl.selvoto.travelguide.model.ResetPasswordResponse;
import nl.selvoto.travelguide.model.RouteDirection;
import nl.selvoto.travelguide.model.Subscription;
import nl.selvoto.travelguide.model.wrapper.RouteDirectionWrapper;
import nl.selvoto.travelguide.model.wrapper.StopWrapper;
import nl.selvoto.travelguide.model.wrapper.TripWrapper;
import nl.selvoto.travelguide.model.wrapper.VehiclePositionsWrapper;
import nl.selvoto.travelguide.util.AlertLoader;
import nl.selvoto.travelguide.util.RouteDirectionLoader;
import nl.selvoto.travelguide.util.StopNameFormatter;
import nl.selvoto.travelguide.util.SubscriptionLoader;
import nl.selvoto.travelguide.util.TripLoader;
import nl.selvoto.travelguide.util.VehiclePositionsLoader;
import stubs.api.TravelApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoadersTest {

    private TravelguideApplication app;
    private SyncManager manager;
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() {
        TestSupport.useApi();
        app = (TravelguideApplication) RuntimeEnvironment.getApplication();
        manager = new SyncManager(app);
    }

    private <T> Callback<T> collect() {
        return results::add;
    }

    @SuppressWarnings("unchecked")
    private <T> T next() throws Exception {
        int count = results.size();
        TestSupport.await(() -> results.size() > count);
        return (T) results.get(count);
    }

    private <T> T first() throws Exception {
        TestSupport.await(() -> !results.isEmpty());
        Object result = results.remove(0);
        return result instanceof List ? ((List<T>) result).get(0) : (T) result;
    }

    @Test
    public void loadsStopsStationsRouteDirectionsVehiclesAndTrips() throws Exception {
        StopNameFormatter.loadStop(app, manager, collect(), collect(), "S1", true);
        StopWrapper stop = first();
        RouteDirection direction = stop.getStop().getRouteDirections().get(0);
        assertEquals("S1", direction.getRouteDirectionStop().getId());
        assertFalse(direction.getDepartureTimes().isEmpty());
        assertFalse(stop.getShapes().isEmpty());

        StopNameFormatter.loadStop(app, manager, collect(), collect(), "ST1", false);
        StopWrapper station = first();
        assertNull(station.getStop());
        assertEquals(2, station.getStops().size());

        RouteDirectionLoader.loadRouteDirection(app, manager, collect(), collect(), "R1", 0);
        RouteDirectionWrapper line = first();
        assertNotNull(line.getRouteDirection().getShape().getPolyline());
        assertEquals("S3", line.getRouteDirection().getStopIds().getString(0));
        assertEquals("S3", line.getStops().get(0).getId());

        VehiclePositionsLoader.loadVehiclePositions(app, manager, collect(), collect(), "R1", 0);
        assertFalse(this.<VehiclePositionsWrapper>first().getVehiclePositions().isEmpty());
        VehiclePositionsLoader.loadVehiclePositions(app, manager, collect(), collect(), "S1");
        assertFalse(this.<VehiclePositionsWrapper>first().getVehiclePositions().isEmpty());

        TripLoader.load(app, manager, collect(), collect(), direction.getDepartureTimes().get(0).getTimestamp(),
                direction.getDepartureTimes().get(0).getTripId());
        TripWrapper trip = first();
        assertEquals(trip.mStops.size(), trip.mTrip.getDepartureTimes().size());
    }

    @Test
    public void postsTheAlerts() throws Exception {
        AlertLoader.loadAlerts(app, manager, null);
        TestSupport.await(() -> EventBus.getDefault().getStickyEvent(AlertsEvent.class) != null);
        assertEquals(3, EventBus.getDefault().getStickyEvent(AlertsEvent.class).getResponse().getAlerts().size());
    }

    @Test
    public void createsAndDeletesASubscriptionOnTheServerAndCommitsIt() throws Exception {
        Subscription s = new Subscription();
        s.setStopId("S3");
        SubscriptionLoader.createSubscription(app, manager, collect(), collect(), s, true);
        Subscription created = first();
        Dao<Subscription> dao = new Dao<>(app, Subscription.class);
        assertNotNull(dao.query("mId = ?", created.getId()).getFirst());

        SyncTask<Subscription> delete = SubscriptionLoader.deleteSubscription(app, manager, collect(), collect(), created);
        assertTrue(this.<List<?>>next().isEmpty());
        delete.commit();
        assertNull(dao.query("mId = ?", created.getId()).getFirst());

        SubscriptionLoader.deleteSubscription(app, manager, collect(), collect(), created);
        assertEquals(404, ((SyncError) next()).getStatusCode());
    }

    @Test
    public void resetsThePasswordOfAKnownEmailOnly() throws Exception {
        for (String email : new String[]{"traveller@example.com", "nobody@example.com"}) {
            SyncUtils.enqueue(app, manager, new SyncTask<>(app, SyncUtils.createRequest(-1L, 0L, ResetPasswordResponse.class,
                    false, new QueryBuilder().add("uid", email).build(), null), collect(), collect()));
        }
        TestSupport.await(() -> results.size() == 2);
        assertTrue(results.get(0) instanceof List);
        assertEquals(404, ((SyncError) results.get(1)).getStatusCode());
    }

    @Test
    public void anUnknownIdOrAStoppedServerReachesTheErrorCallback() throws Exception {
        StopNameFormatter.loadStop(app, manager, collect(), collect(), "nope", false);
        assertEquals(404, ((SyncError) next()).getStatusCode());

        TravelApiServer stopped = TravelApiServer.start(0, "stubs/api/travel-data.txt");
        stopped.stop();
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString("api_url", stopped.getBaseUrl()).commit();
        StopNameFormatter.loadStop(app, manager, collect(), collect(), "S1", false);
        assertEquals(0, ((SyncError) next()).getStatusCode());
    }

    @Test
    public void aCancelledTaskCallsNothing() throws Exception {
        StopNameFormatter.loadStop(app, manager, collect(), collect(), "S1", false).cancel();
        StopNameFormatter.loadStop(app, manager, collect(), collect(), "S2", false);
        StopWrapper loaded = first();
        assertEquals("S2", loaded.getStop().getId());
        assertTrue(results.isEmpty());
    }
}
