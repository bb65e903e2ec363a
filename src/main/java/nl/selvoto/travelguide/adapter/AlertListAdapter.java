/*
 * Shows alerts in Android's two-line list item, with the alert's cause as a string resource on top
 * and its free-text description below. setAlerts replaces the whole list and refreshes the views;
 * positions are the only item ids.
 */
package nl.selvoto.travelguide.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import nl.selvoto.travelguide.model.Alert;
import nl.selvoto.travelguide.util.AlertCauses;

/**
 * Alerts by cause and description; also the list of the alert chooser dialogs.
 */
public class AlertListAdapter extends BaseAdapter {

    private List<Alert> alerts = new ArrayList<>();

    public void setAlerts(Collection<Alert> alerts) {
        // Copies into a new list, so later changes to the caller's collection only show up after
        // another setAlerts.
        this.alerts = new ArrayList<>(alerts);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return alerts.size();
    }

    @Override
    public Alert getItem(int position) {
        return alerts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, so they are not stable across setAlerts calls.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row is reused and only its two texts are replaced.
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        ((TextView) view.findViewById(android.R.id.text1)).setText(AlertCauses.getStringResource(getItem(position).getCause()));
        ((TextView) view.findViewById(android.R.id.text2)).setText(getItem(position).getDescription());
        return view;
    }
}
