/*
 * Lists route directions grouped under sticky route headers. Each row shows the formatted short
 * name and headsign, plus the first departure as HH:mm. The header shows the route's full name,
 * and rows whose route ids hash alike share a header id. Grouping only works when rows of one
 * route are adjacent, as with the ordering in RouteDirection.compareTo.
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

import nl.selvoto.travelguide.model.DepartureTime;
import nl.selvoto.travelguide.model.RouteDirection;
import nl.selvoto.travelguide.util.RouteTextFormatter;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Route directions with their next departure, under a header per route.
 */
public class RouteDirectionAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    private List<RouteDirection> routeDirections = new ArrayList<>();

    /**
     * Keeps the caller's list itself, not a copy; changing it later without notifying can leave
     * the list view out of step.
     */
    public void setRouteDirections(List<RouteDirection> routeDirections) {
        this.routeDirections = routeDirections;
        notifyDataSetChanged();
    }

    public RouteDirection getRouteDirection(int position) {
        return routeDirections.get(position);
    }

    @Override
    public int getCount() {
        return routeDirections.size();
    }

    @Override
    public Object getItem(int position) {
        return getRouteDirection(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = inflate(android.R.layout.simple_list_item_2, parent);
        }
        RouteDirection routeDirection = getRouteDirection(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(
                RouteTextFormatter.format(routeDirection.getRoute().getShortName()) + " - " + routeDirection.getHeadsign());
        // Only the first departure is shown; with no list or an empty one text2 is set to null, so
        // a recycled row does not keep an old time.
        List<DepartureTime> times = routeDirection.getDepartureTimes();
        ((TextView) view.findViewById(android.R.id.text2)).setText(times == null || times.isEmpty() ? null
                : new SimpleDateFormat("HH:mm").format(new Date(times.get(0).getTimestamp() * 1000)));
        return view;
    }

    @Override
    public View getHeaderView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = inflate(android.R.layout.simple_list_item_1, parent);
        }
        ((TextView) view).setText(getRouteDirection(position).getRoute().getName());
        return view;
    }

    @Override
    public long getHeaderId(int position) {
        // The sticky header list starts a new header where this id changes between neighbouring
        // rows. Two different route ids with the same hashCode would therefore share one header if
        // adjacent, and a null route id throws.
        return getRouteDirection(position).getRouteId().hashCode();
    }

    /**
     * Inflates against the parent for its layout params without attaching, since the list view
     * adds the row itself.
     */
    private View inflate(int layout, ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
    }
}
