/*
 * An account as the API returns it, with an email and its subscriptions list, which can be read
 * and replaced.
 */
package nl.selvoto.travelguide.model;

import java.util.List;

import me.nortavel.ormsync.model.OrmObject;

/**
 * The signed-in account and its subscriptions.
 */
public class Account extends OrmObject {

    private String mEmail;
    private List<Subscription> mSubscriptions;

    public List<Subscription> getSubscriptions() {
        return mSubscriptions;
    }

    /**
     * Keeps the given list itself, not a copy.
     */
    public void setSubscriptions(List<Subscription> subscriptions) {
        mSubscriptions = subscriptions;
    }
}
