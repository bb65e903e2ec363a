package nl.selvoto.travelguide.data;

import android.content.Context;

import java.util.Collections;
import java.util.List;

import me.nortavel.ormprovider.dao.Dao;
import nl.selvoto.travelguide.model.Subscription;

/**
 * The subscriptions kept in the local database, for use without an account. The list is read
 * once; the screens keep it in step with the rows they write.
 */
public class SubscriptionManager {

    private final List<Subscription> subscriptions;

    public SubscriptionManager(Context context) {
        subscriptions = Collections.synchronizedList(new Dao<>(context, Subscription.class).query(null));
    }

    public List<Subscription> getSubscriptions() {
        return subscriptions;
    }
}
