package nl.selvoto.travelguide.event;

import nl.selvoto.travelguide.model.Subscription;

/**
 * Posted after a subscription was saved; a null subscription means one was removed.
 */
public class SubscriptionChangedEvent {

    private final Subscription subscription;

    public SubscriptionChangedEvent(Subscription subscription) {
        this.subscription = subscription;
    }

    public Subscription getSubscription() {
        return subscription;
    }
}
