/*
 * Robolectric tests of the sync loaders against the API server that TestSupport starts. The first
 * runs a subscription through create, delete and commit, then a second delete. The second checks
 * that an unknown stop id reaches the error callback with 404. The third checks that a cancelled
 * task calls neither callback. Every callback appends to one shared results list, and the helpers
 * wait on that list while running the main looper.
 */
package nl.selvoto.travelguide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import me.nortavel.ormprovider.dao.Dao;
import me.nortavel.ormsync.error.SyncError;
import me.nortavel.ormsync.listener.Callback;
import me.nortavel.ormsync.sync.SyncManager;
import me.nortavel.ormsync.sync.SyncTask;
import nl.selvoto.travelguide.model.Subscription;
import nl.selvoto.travelguide.model.wrapper.StopWrapper;
import nl.selvoto.travelguide.util.StopNameFormatter;
import nl.selvoto.travelguide.util.SubscriptionLoader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoadersTest {

    private TravelguideApplication app;
    private SyncManager manager;
    /**
     * Shared by success and error callbacks, so list results and SyncErrors land in one list in
     * arrival order.
     */
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() {
        // Runs before each test so that the app's api_url points at the test server.
        TestSupport.useApi();
        app = (TravelguideApplication) RuntimeEnvironment.getApplication();
        manager = new SyncManager(app);
    }

    private <T> Callback<T> collect() {
        // Every callback in these tests comes from here, so a test tells success from error by the
        // element's type.
        return results::add;
    }

    @SuppressWarnings("unchecked")
    private <T> T next() throws Exception {
        // Takes the size first, so next waits for an element added after this call and returns
        // exactly that one, leaving earlier entries in place.
        int count = results.size();
        TestSupport.await(() -> results.size() > count);
        return (T) results.get(count);
    }

    private <T> T first() throws Exception {
        TestSupport.await(() -> !results.isEmpty());
        // first removes what it returns. For a list result it yields element 0, so an empty list
        // result throws IndexOutOfBoundsException.
        Object result = results.remove(0);
        return result instanceof List ? ((List<T>) result).get(0) : (T) result;
    }

    @Test
    public void createsAndDeletesASubscriptionOnTheServerAndCommitsIt() throws Exception {
        Subscription s = new Subscription();
        s.setStopId("S3");
        // commit true makes the created row appear in the local database without a separate commit
        // call.
        SubscriptionLoader.createSubscription(app, manager, collect(), collect(), s, true);
        Subscription created = first();
        Dao<Subscription> dao = new Dao<>(app, Subscription.class);
        assertNotNull(dao.query("mId = ?", created.getId()).getFirst());

        SyncTask<Subscription> delete = SubscriptionLoader.deleteSubscription(app, manager, collect(), collect(), created);
        // The delete's success callback receives an empty list. The local row stays until commit.
        assertTrue(this.<List<?>>next().isEmpty());
        // Commit applies the delete locally, which the next assertion checks.
        delete.commit();
        assertNull(dao.query("mId = ?", created.getId()).getFirst());

        SubscriptionLoader.deleteSubscription(app, manager, collect(), collect(), created);
        // The second delete targets a subscription the server no longer has, so its error callback
        // receives 404.
        assertEquals(404, ((SyncError) next()).getStatusCode());
    }

    @Test
    public void anUnknownIdReachesTheErrorCallback() throws Exception {
        StopNameFormatter.loadStop(app, manager, collect(), collect(), "nope", false);
        assertEquals(404, ((SyncError) next()).getStatusCode());
    }

    @Test
    public void aCancelledTaskCallsNothing() throws Exception {
        // The first task is cancelled right after it is enqueued. first then removes the second
        // task's result, so an empty results list shows that the cancelled task delivered nothing.
        StopNameFormatter.loadStop(app, manager, collect(), collect(), "S1", false).cancel();
        StopNameFormatter.loadStop(app, manager, collect(), collect(), "S2", false);
        StopWrapper loaded = first();
        assertEquals("S2", loaded.getStop().getId());
        assertTrue(results.isEmpty());
    }
}
