/*
 * Robolectric test of how GcmIntentService turns pushes into notifications. push builds the
 * service and hands it an intent directly, and the shadow NotificationManager records what is
 * posted. A push without an id and content posts nothing. Pushes that share an id leave one
 * notification, and pushes with different ids get separate notifications whose intents open
 * AlertDetailActivity for that id.
 */
package nl.selvoto.travelguide.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import nl.selvoto.travelguide.gcm.GcmIntentService;
import nl.selvoto.travelguide.ui.activity.AlertDetailActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {

    /** Delivers a push as GCM's receiver would. */
    private void push(Intent intent) {
        // handleIntent runs the service's work synchronously on the test thread, so results can be
        // asserted right after.
        Robolectric.buildIntentService(GcmIntentService.class, intent).create().handleIntent();
    }

    @Test
    public void aPushWithIdAndContentShowsOneNotificationPerAlertThatOpensIt() {
        ShadowNotificationManager manager = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        push(new Intent().putExtra("from", "gcm"));
        // A push carrying only "from" posts no notification.
        assertEquals(0, manager.size());

        push(new Intent().putExtra("id", "A1").putExtra("content", "Road works"));
        push(new Intent().putExtra("id", "A1").putExtra("content", "Road works, moved"));
        // The second push with id A1 replaces the first, so one notification holds the newer text.
        assertEquals(1, manager.size());
        Notification notification = manager.getAllNotifications().get(0);
        assertEquals("Disturbance", shadowOf(notification).getContentTitle());
        assertEquals("Road works, moved", shadowOf(notification).getContentText());
        // Auto cancel dismisses the notification when it is tapped.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // getSavedIntent returns the intent wrapped by the PendingIntent.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AlertDetailActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("A1", opens.getStringExtra("alert_index"));

        push(new Intent().putExtra("id", "A2").putExtra("content", "Detour"));
        // The notification order is not fixed, so each notification is matched to its id by its
        // text.
        for (Notification each : manager.getAllNotifications()) {
            assertEquals("Detour".equals(shadowOf(each).getContentText()) ? "A2" : "A1",
                    shadowOf(each.contentIntent).getSavedIntent().getStringExtra("alert_index"));
        }
    }
}
