package nl.selvoto.travelguide.util;

import java.util.List;

import me.nortavel.ormprovider.query.QueryBuilder;
import me.nortavel.ormsync.OrmApplication;
import me.nortavel.ormsync.error.SyncError;
import me.nortavel.ormsync.listener.Callback;
import me.nortavel.ormsync.sync.SyncManager;
import me.nortavel.ormsync.sync.SyncTask;
import me.nortavel.ormsync.util.SyncUtils;
import nl.selvoto.travelguide.model.wrapper.StopWrapper;

public class StopNameFormatter {

    /**
     * Drops the town in front of a stop name: "Eindhoven, Markt" becomes "Markt".
     */
    public static String format(String name) {
        int comma = name == null ? -1 : name.indexOf(", ");
        return comma < 0 ? name : name.substring(comma + 2);
    }

    /**
     * Loads a stop, or a station's stops, with their route directions and upcoming departures,
     * and the shapes of those route directions when asked.
     */
    public static SyncTask<StopWrapper> loadStop(OrmApplication application, SyncManager manager,
            Callback<List<StopWrapper>> callback, Callback<SyncError> errorCallback, String id, boolean withShapes) {
        QueryBuilder query = new QueryBuilder().add("id", id);
        if (withShapes) {
            query.add("shapes", "true");
        }
        return SyncUtils.enqueue(application, manager, new SyncTask<>(application,
                SyncUtils.createRequest(-1L, 0L, StopWrapper.class, false, query.build(), null), callback, errorCallback));
    }
}
