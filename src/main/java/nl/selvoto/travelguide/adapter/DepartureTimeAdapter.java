/*
 * Lists a trip's stops with their departure time, in a two-line item: formatted stop name above,
 * the time as HH:mm below. Callers fill the list returned by getItems directly and choose a
 * selected pair, whose row is drawn in bold. Timestamps are seconds and are multiplied by 1000 for
 * Date; for example 3600 becomes 3600000 ms and is shown in the device's time zone.
 */
package nl.selvoto.travelguide.adapter;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nl.selvoto.travelguide.model.DepartureStopPair;
import nl.selvoto.travelguide.util.StopNameFormatter;

/**
 * The departures along a trip: stop name and time, the selected stop's row in bold.
 */
public class DepartureTimeAdapter extends BaseAdapter {

    /**
     * Final and handed out live by getItems; adding to it does not notify the list, so callers
     * must call notifyDataSetChanged themselves.
     */
    private final List<DepartureStopPair> items = new ArrayList<>();
    private DepartureStopPair selected;

    public List<DepartureStopPair> getItems() {
        return items;
    }

    public DepartureStopPair getSelected() {
        return selected;
    }

    /**
     * Does not refresh the views; the bold row changes on the next redraw or notifyDataSetChanged.
     */
    public void setSelected(DepartureStopPair selected) {
        this.selected = selected;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public DepartureStopPair getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        DepartureStopPair pair = getItem(position);
        TextView name = (TextView) convertView.findViewById(android.R.id.text1);
        name.setText(StopNameFormatter.format(pair.stop.getName()));
        // Compared by identity, so the selected pair must be the very object held in items; an
        // equal copy is not bolded. The typeface is set either way, so a recycled bold row goes
        // back to normal.
        name.setTypeface(null, pair == selected ? Typeface.BOLD : Typeface.NORMAL);
        ((TextView) convertView.findViewById(android.R.id.text2))
                .setText(new SimpleDateFormat("HH:mm").format(new Date(pair.departure.getTimestamp() * 1000)));
        return convertView;
    }
}
