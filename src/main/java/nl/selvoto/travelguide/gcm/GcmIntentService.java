/*
 * IntentService that handles incoming push intents one at a time on its worker thread. It logs
 * every extra. When the intent carries both "id" and "content" it posts a notification that opens
 * the alert detail screen for that id. The static notificationIds map is shared by all instances
 * in the process and gives each alert id one notification id, so a repeated id updates its earlier
 * notification instead of adding another.
 */
package nl.selvoto.travelguide.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.HashMap;
import java.util.Random;

import nl.selvoto.travelguide.R;
import nl.selvoto.travelguide.ui.activity.AlertDetailActivity;
import nl.selvoto.travelguide.util.ActivityResolver;

public class GcmIntentService extends IntentService {

    /**
     * Some magic to make sure alerts with the same id show the same notification
     */
    static final HashMap<String, Integer> notificationIds = new HashMap<>();

    public static final String TAG = GcmIntentService.class.getSimpleName();

    public GcmIntentService(String name) {
        super(name);
    }

    /**
     * The system creates manifest-declared services through a public no-argument constructor.
     */
    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "Received message");

        StringBuilder messageBuilder = new StringBuilder();
        messageBuilder.append("Received push\n");
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                messageBuilder.append(String.format("key: %s - value: %s\n", key, intent.getExtras().get(key).toString()));
            }
        }

        String message = messageBuilder.toString();
        Log.i(TAG, message);

        // Intents lacking either extra are only logged.
        if (intent.getExtras() != null && intent.hasExtra("id") && intent.hasExtra("content")) {
            showNotification(intent.getExtras());
        }
    }

    private void showNotification(Bundle bundle) {
        // Show the notification
        final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The activity class to open is asked from ActivityResolver, starting from
        // AlertDetailActivity.
        Class targetClass = ActivityResolver.resolve(this, AlertDetailActivity.class);

        Intent intent = new Intent(this, targetClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The alert's id goes in as "alert_index", which the detail screen uses to load and find
        // the alert.
        intent.putExtra("alert_index", bundle.getString("id"));

        // PendingIntents match on request code and intent but not extras, so each id's hash yields
        // its own PendingIntent. A repeat id reuses it and FLAG_UPDATE_CURRENT refreshes its
        // extras.
        PendingIntent pending = PendingIntent.getActivity(this, bundle.getString("id").hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The vibrate pattern alternates off and on durations in milliseconds, starting with a
        // delay.
        NotificationCompat.Builder n = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification_theme)
                .setContentTitle(getApplicationContext().getResources().getString(R.string.disturbance_notification_title))
                .setContentText(bundle.getString("content"))
                .setColor(getResources().getColor(R.color.theme_color_main))
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setVibrate(new long[]{200, 200, 200, 200});
        n.setContentIntent(pending);

        String id = bundle.getString("id");

        int notificationId;
        // First push with id "a" stores a random id such as 812; a second "a" reuses 812, so
        // notify replaces the shown notification.
        Integer currentId = notificationIds.get(id);
        if (currentId != null) {
            notificationId = currentId;
        }
        else {
            // nextInt(Integer.MAX_VALUE) yields 0 to MAX_VALUE - 1, never negative.
            notificationId = new Random().nextInt(Integer.MAX_VALUE);
            notificationIds.put(id, notificationId);
        }

        manager.notify(notificationId, n.build());
    }
}
