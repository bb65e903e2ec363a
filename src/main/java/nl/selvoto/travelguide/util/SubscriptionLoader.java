/*
 * All three operations go through one private save, which builds a write request, sets whether the
 * task commits itself, and enqueues it. Create sends id -1 with the subscription as body. Update
 * sends the subscription's own id with the body. Delete sends that id with no body.
 */
package nl.selvoto.travelguide.util;

import java.util.List;

import me.nortavel.ormsync.OrmApplication;
import me.nortavel.ormsync.error.SyncError;
import me.nortavel.ormsync.listener.Callback;
import me.nortavel.ormsync.sync.SyncManager;
import me.nortavel.ormsync.sync.SyncTask;
import me.nortavel.ormsync.util.SyncUtils;
import nl.selvoto.travelguide.model.Subscription;

/**
 * Creates, updates and deletes the signed-in account's subscriptions on the server. The local
 * database follows when the returned task is committed, or at once with commit set.
 */
public class SubscriptionLoader {

    public static SyncTask<Subscription> createSubscription(OrmApplication application, SyncManager manager,
            Callback<List<Subscription>> callback, Callback<SyncError> errorCallback, Subscription subscription, boolean commit) {
        return save(application, manager, callback, errorCallback, -1L, subscription, commit);
    }

    public static SyncTask<Subscription> updateSubscription(OrmApplication application, SyncManager manager,
            Callback<List<Subscription>> callback, Callback<SyncError> errorCallback, Subscription subscription, boolean commit) {
        // The id is a string holding a number. A null or non-numeric id makes Long.parseLong throw
        // NumberFormatException before anything is enqueued.
        return save(application, manager, callback, errorCallback, Long.parseLong(subscription.getId()), subscription, commit);
    }

    public static SyncTask<Subscription> deleteSubscription(OrmApplication application, SyncManager manager,
            Callback<List<Subscription>> callback, Callback<SyncError> errorCallback, Subscription subscription) {
        // Delete never commits itself. The caller must call commit on the returned task to drop
        // the local row, as LoadersTest does.
        return save(application, manager, callback, errorCallback, Long.parseLong(subscription.getId()), null, false);
    }

    private static SyncTask<Subscription> save(OrmApplication application, SyncManager manager,
            Callback<List<Subscription>> callback, Callback<SyncError> errorCallback, long id, Subscription body, boolean commit) {
        SyncTask<Subscription> task = new SyncTask<>(application,
                SyncUtils.createRequest(id, 0L, Subscription.class, true, null, body), callback, errorCallback);
        // With commit false, the server change still happens, but the local database only follows
        // once commit is called on the task.
        task.setAutoCommit(commit);
        return SyncUtils.enqueue(application, manager, task);
    }
}
