package nl.selvoto.travelguide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import me.nortavel.ormsync.error.SyncError;
import me.nortavel.ormsync.listener.Callback;
import me.nortavel.ormsync.sync.SyncManager;
import nl.selvoto.travelguide.event.AlertsEvent;
import nl.selvoto.travelguide.model.RouteDirection;
import nl.selvoto.travelguide.model.wrapper.StopWrapper;
import nl.selvoto.travelguide.util.AlertLoader;
import nl.selvoto.travelguide.util.StopNameFormatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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

    @Test
    public void loadsAStopWithItsRouteDirectionsAndShapes() throws Exception {
        StopNameFormatter.loadStop(app, manager, collect(), collect(), "S1", true);
        TestSupport.await(() -> !results.isEmpty());
        StopWrapper wrapper = ((List<StopWrapper>) results.get(0)).get(0);
        assertEquals("S1", wrapper.getStop().getId());
        RouteDirection direction = wrapper.getStop().getRouteDirections().get(0);
        assertNotNull(direction.getRoute().getShortName());
        assertFalse(direction.getDepartureTimes().isEmpty());
        assertFalse(wrapper.getShapes().isEmpty());
    }

    @Test
    public void postsTheAlerts() throws Exception {
        AlertLoader.loadAlerts(app, manager, null);
        TestSupport.await(() -> EventBus.getDefault().getStickyEvent(AlertsEvent.class) != null);
        assertTrue(EventBus.getDefault().getStickyEvent(AlertsEvent.class).getResponse().getAlerts().size() > 0);
    }

    @Test
    public void anUnknownIdReachesTheErrorCallback() throws Exception {
        StopNameFormatter.loadStop(app, manager, collect(), collect(), "nope", false);
        TestSupport.await(() -> !results.isEmpty());
        assertEquals(404, ((SyncError) results.get(0)).getStatusCode());
    }
}
