/*
 * Robolectric tests of AlertDetailActivity. setUp loads alerts through AlertLoader and waits for
 * the sticky AlertsEvent, so tests can pass real Alert objects as extras. The screen is checked in
 * two cases. Given a whole alert under extra_alert, it shows it directly and navigates up to the
 * disturbances tab. Given only an id under alert_index, it must look the alert up, showing the
 * progress view first and then either the text or the empty view.
 */
package nl.selvoto.travelguide.ui;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

import de.greenrobot.event.EventBus;
import me.nortavel.ormsync.OrmApplication;
import me.nortavel.ormsync.sync.SyncManager;
import nl.selvoto.travelguide.R;
import nl.selvoto.travelguide.TestSupport;
import nl.selvoto.travelguide.event.AlertsEvent;
import nl.selvoto.travelguide.model.Alert;
import nl.selvoto.travelguide.ui.activity.AlertDetailActivity;
import nl.selvoto.travelguide.ui.activity.MainActivity;
import nl.selvoto.travelguide.util.AlertLoader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
@RunWith(RobolectricTestRunner.class)
public class AlertDetailActivityTest {

    private List<Alert> alerts;

    @Before
    public void setUp() throws Exception {
        TestSupport.useApi();
        OrmApplication app = (OrmApplication) RuntimeEnvironment.getApplication();
        AlertLoader.loadAlerts(app, new SyncManager(app), null);
        // Loading is asynchronous, so await polls until the sticky event is posted, and the next
        // line can read it.
        TestSupport.await(() -> EventBus.getDefault().getStickyEvent(AlertsEvent.class) != null);
        alerts = EventBus.getDefault().getStickyEvent(AlertsEvent.class).getResponse().getAlerts();
    }

    /** Keeps the up intent that Android would navigate to. */
    public static class Up extends AlertDetailActivity {
        /**
         * Holds the last intent passed to navigateUpTo, and stays null until up is pressed.
         */
        Intent up;

        @Override
        public boolean navigateUpTo(Intent intent) {
            up = intent;
            // Returns true without calling super, so nothing actually navigates and the intent can
            // be inspected.
            return true;
        }
    }

    private AlertDetailActivity start(Intent intent) {
        // setup runs create, start, postCreate, resume and visible in order.
        return Robolectric.buildActivity(AlertDetailActivity.class, intent).setup().get();
    }

    private String text(AlertDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsAnAlertPassedWholeAndGoesUpToItsDisturbances() {
        // The intent names AlertDetailActivity, but buildActivity starts the Up subclass so the up
        // intent is captured.
        Up activity = Robolectric.buildActivity(Up.class, new Intent(RuntimeEnvironment.getApplication(), AlertDetailActivity.class)
                .putExtra("extra_alert", alerts.get(0))).setup().get();
        assertEquals("Bus", text(activity, android.R.id.title));
        // The body is the alert type, a colon and the text, then a blank line and a period of the
        // form "from until to".
        assertTrue(text(activity, android.R.id.text1).matches("Road works: .*\n\n.+ until .+"));
        assertEquals("1", ((TextView) ((LinearLayout) activity.findViewById(R.id.routeNumbersView)).getChildAt(0)).getText());

        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), activity.up.getComponent().getClassName());
        // Tab 2 and route type 3 match the extras that MainActivity reads to open the disturbances
        // of that type.
        assertEquals(2, activity.up.getIntExtra("extra_tab", 0));
        assertEquals(3, activity.up.getIntExtra("extra_route_type", 0));

        // The third alert shows a different title from the first, so the title comes from each
        // alert.
        assertEquals("Technical problem at Station Perron B", text(start(new Intent().putExtra("extra_alert", alerts.get(2))), android.R.id.title));
    }

    @Test
    public void findsAnAlertByIndexOrShowsTheEmptyView() throws Exception {
        // Stops at resume, without making the screen visible, so the progress view can be seen
        // before the lookup ends.
        ActivityController<AlertDetailActivity> controller = Robolectric.buildActivity(AlertDetailActivity.class,
                new Intent().putExtra("alert_index", "A2")).create().start().resume();
        AlertDetailActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(android.R.id.progress).getVisibility());
        controller.visible();
        // The progress view is hidden once the lookup finishes.
        TestSupport.await(() -> activity.findViewById(android.R.id.progress).getVisibility() == View.GONE);
        assertTrue(text(activity, android.R.id.text1).startsWith("Line 2 runs"));

        // An id that matches no alert ends in the empty view.
        AlertDetailActivity none = start(new Intent().putExtra("alert_index", "A9"));
        TestSupport.await(() -> none.findViewById(android.R.id.empty).getVisibility() == View.VISIBLE);
    }
}
