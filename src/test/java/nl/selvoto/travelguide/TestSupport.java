package nl.selvoto.travelguide;

import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;

import stubs.api.TravelApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The stand-in travel API for tests, and a wait for work that calls back on the main thread.
 */
public class TestSupport {

    private static TravelApiServer server;

    /**
     * Starts the stand-in API once and points the app's "api_url" setting at it. The event bus
     * starts empty: Robolectric leaves the activities of earlier tests registered on it.
     */
    public static TravelApiServer useApi() {
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        if (server == null) {
            server = TravelApiServer.start(0, "stubs/api/travel-data.txt");
        }
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("api_url", server.getBaseUrl()).commit();
        return server;
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
