/*
 * The app's application object; it creates one SubscriptionManager on first request and keeps it
 * for the app's lifetime.
 */
package nl.selvoto.travelguide;

import me.nortavel.ormsync.OrmApplication;
import nl.selvoto.travelguide.data.SubscriptionManager;

public class TravelguideApplication extends OrmApplication {

    private SubscriptionManager subscriptionManager;

    /**
     * Synchronized so that threads asking at the same time get the same lazily built manager,
     * which reads the subscriptions from the database once.
     */
    public synchronized SubscriptionManager getSubscriptionManager() {
        if (subscriptionManager == null) {
            subscriptionManager = new SubscriptionManager(this);
        }
        return subscriptionManager;
    }
}
