/*
 * Lets the user save or delete the notification subscription for one route direction at its stop.
 * onCreateDialog finds the matching subscription and picks the message and buttons from whether it
 * exists. It looks in the account's list when a sticky AccountEvent holds an account, and in the
 * local subscription manager otherwise. The buttons only hand the result to the listener, which
 * does the saving or deleting.
 */
package nl.selvoto.travelguide.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;

import de.greenrobot.event.EventBus;
import me.nortavel.ormsync.model.OrmObject;
import nl.selvoto.travelguide.R;
import nl.selvoto.travelguide.TravelguideApplication;
import nl.selvoto.travelguide.event.AccountEvent;
import nl.selvoto.travelguide.model.RouteDirection;
import nl.selvoto.travelguide.model.Subscription;

/**
 * Turns the notifications for a route direction at its stop on (save) or off (delete).
 */
public class NotificationSettingsDialog extends DialogFragment {

    public interface NotificationSettingsListener {
        void onSubscriptionSaved(NotificationSettingsDialog dialog, Subscription oldSubscription, Subscription newSubscription);

        void onSubscriptionDeleted(NotificationSettingsDialog dialog, Subscription subscription);
    }

    /**
     * Both must be set before the dialog is created; neither is null-checked when used.
     */
    private RouteDirection routeDirection;
    private NotificationSettingsListener listener;

    public void setRouteDirection(RouteDirection routeDirection) {
        this.routeDirection = routeDirection;
    }

    public void setListener(NotificationSettingsListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String stopId = routeDirection.getStop().getId();
        // Subscriptions keep the direction as a string, so direction 1 is compared and stored as
        // "1".
        final String directionId = String.valueOf(routeDirection.getDirectionId());
        AccountEvent account = EventBus.getDefault().getStickyEvent(AccountEvent.class);
        // CollectionUtils.find returns the first subscription the predicate accepts, or null when
        // none does.
        final Subscription old = CollectionUtils.find(account != null && account.getAccount() != null
                ? account.getAccount().getSubscriptions()
                : ((TravelguideApplication) getActivity().getApplication()).getSubscriptionManager().getSubscriptions(),
                new Predicate<Subscription>() {
                    @Override
                    public boolean evaluate(Subscription item) {
                        // Stop id, route id and direction id must all match; equals is called on
                        // the known values, so a subscription with a null field never matches.
                        return stopId.equals(item.getStopId()) && routeDirection.getRouteId().equals(item.getRouteId())
                                && directionId.equals(item.getDirectionId());
                    }
                });
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(R.string.notifications)
                .setMessage(old != null ? R.string.notifications_on : R.string.notifications_off)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An update keeps the old one's server id and row id
                        Subscription subscription = old == null ? new Subscription()
                                : OrmObject.fromJson(old.toJson(), Subscription.class);
                        // The ids come from this dialog's stop and route direction, whatever the
                        // copy held.
                        subscription.setStopId(stopId);
                        subscription.setRouteId(routeDirection.getRouteId());
                        subscription.setDirectionId(directionId);
                        // Old is passed with the new one so the listener can tell a first save
                        // (old null) from an update.
                        listener.onSubscriptionSaved(NotificationSettingsDialog.this, old, subscription);
                    }
                });
        // Delete is offered only when a subscription already exists.
        if (old != null) {
            builder.setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onSubscriptionDeleted(NotificationSettingsDialog.this, old);
                }
            });
        }
        return builder.create();
    }
}
