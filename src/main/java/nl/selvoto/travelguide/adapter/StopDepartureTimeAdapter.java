/*
 * Lists the upcoming departure times of one route direction at a stop. Each two-line row shows the
 * time as HH:mm and a "direction to" string with the headsign. While mapExpanded is set, at most
 * the first departure is listed. setRouteDirection must be called before rows are drawn, since
 * every row reads the headsign from it.
 */
package nl.selvoto.travelguide.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nl.selvoto.travelguide.R;
import nl.selvoto.travelguide.model.DepartureTime;
import nl.selvoto.travelguide.model.RouteDirection;

/**
 * The upcoming departures of one route direction at a stop; only the first while the map is expanded.
 */
public class StopDepartureTimeAdapter extends BaseAdapter {

    private RouteDirection routeDirection;
    private List<DepartureTime> departureTimes = new ArrayList<>();
    /**
     * Only getCount reads this flag; getItem and getDepartureTime still reach the whole list.
     */
    private boolean mapExpanded;

    public void setRouteDirection(RouteDirection routeDirection) {
        this.routeDirection = routeDirection;
        notifyDataSetChanged();
    }

    public void setDepartureTimes(List<DepartureTime> departureTimes) {
        this.departureTimes = departureTimes;
        notifyDataSetChanged();
    }

    public List<DepartureTime> getDepartureTimes() {
        return departureTimes;
    }

    public DepartureTime getDepartureTime(int position) {
        return departureTimes.get(position);
    }

    /**
     * Notifies so the list shrinks to one row or grows back to all of them at once.
     */
    public void setMapExpanded(boolean mapExpanded) {
        this.mapExpanded = mapExpanded;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // With 5 departures this gives 1 when expanded and 5 otherwise; with none it gives 0
        // either way.
        return mapExpanded ? Math.min(1, departureTimes.size()) : departureTimes.size();
    }

    @Override
    public DepartureTime getItem(int position) {
        return getDepartureTime(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        ((TextView) view.findViewById(android.R.id.text1))
                .setText(new SimpleDateFormat("HH:mm").format(new Date(getItem(position).getTimestamp() * 1000)));
        ((TextView) view.findViewById(android.R.id.text2))
                .setText(parent.getResources().getString(R.string.direction_to, routeDirection.getHeadsign()));
        return view;
    }
}
