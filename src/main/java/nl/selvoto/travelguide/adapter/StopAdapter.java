/*
 * Shows one list made of two parts, all stations first and then all stops. A position is mapped
 * into whichever list covers it. The top line is the formatted place name. The second line is the
 * stop's full name, or empty for stations. Each setter swaps its list and refreshes.
 */
package nl.selvoto.travelguide.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nl.selvoto.travelguide.model.Station;
import nl.selvoto.travelguide.model.Stop;
import nl.selvoto.travelguide.model.base.Place;
import nl.selvoto.travelguide.util.StopNameFormatter;

/**
 * The stations, then the stops.
 */
public class StopAdapter extends BaseAdapter {

    private List<Station> stations = new ArrayList<>();
    private List<Stop> stops = new ArrayList<>();

    public void setStations(List<Station> stations) {
        this.stations = stations;
        notifyDataSetChanged();
    }

    public void setStops(List<Stop> stops) {
        this.stops = stops;
        notifyDataSetChanged();
    }

    /**
     * Positions below the station count index stations; the rest are shifted down by that count.
     * With 2 stations and 3 stops, position 3 gives stops.get(1) and getCount is 5.
     */
    public Place getPlace(int position) {
        return position < stations.size() ? stations.get(position) : stops.get(position - stations.size());
    }

    /**
     * The cast succeeds only where the place at that position is a Stop, so callers use it on
     * positions past the stations.
     */
    public Stop getStop(int position) {
        return (Stop) getPlace(position);
    }

    @Override
    public int getCount() {
        return stations.size() + stops.size();
    }

    @Override
    public Object getItem(int position) {
        return getPlace(position);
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
        Place place = getPlace(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(StopNameFormatter.format(place.getName()));
        ((TextView) view.findViewById(android.R.id.text2)).setText(place instanceof Stop ? ((Stop) place).getFullName() : null);
        return view;
    }
}
