/*
 * Enqueues one sync request for alert responses and routes the outcome: the first response is
 * posted sticky, while an empty result or an error runs the caller's fallback.
 */
package nl.selvoto.travelguide.util;

import java.util.List;

import de.greenrobot.event.EventBus;
import me.nortavel.ormsync.OrmApplication;
import me.nortavel.ormsync.error.SyncError;
import me.nortavel.ormsync.listener.Callback;
import me.nortavel.ormsync.sync.SyncManager;
import me.nortavel.ormsync.sync.SyncTask;
import me.nortavel.ormsync.util.SyncUtils;
import nl.selvoto.travelguide.event.AlertsEvent;
import nl.selvoto.travelguide.model.AlertsResponse;

/**
 * Loads the current alerts and posts them as a sticky AlertsEvent; runs onEmpty when none could
 * be loaded.
 */
public class AlertLoader {

    /**
     * onEmpty must be non-null; the enqueued task is returned to the caller.
     */
    public static SyncTask<AlertsResponse> loadAlerts(OrmApplication application, SyncManager manager, final Runnable onEmpty) {
        return SyncUtils.enqueue(application, manager, new SyncTask<>(application,
                SyncUtils.createRequest(-1L, 0L, AlertsResponse.class, false, null, null),
                new Callback<List<AlertsResponse>>() {
                    @Override
                    public void onResult(List<AlertsResponse> result) {
                        // result.isEmpty() expects a non-null list from the callback.
                        if (result.isEmpty()) {
                            onEmpty.run();
                        } else {
                            // Sticky, so subscribers registering later still get it; responses
                            // after the first are ignored.
                            EventBus.getDefault().postSticky(new AlertsEvent(result.get(0)));
                        }
                    }
                }, new Callback<SyncError>() {
                    @Override
                    public void onResult(SyncError error) {
                        // Errors are treated like an empty result.
                        onEmpty.run();
                    }
                }));
    }
}
