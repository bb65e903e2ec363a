package nl.selvoto.travelguide.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nl.selvoto.travelguide.model.Stop;
import nl.selvoto.travelguide.util.StopNameFormatter;

public class StopAdapter extends BaseAdapter {

    private List<Stop> stops = new ArrayList<>();

    public void setStops(List<Stop> stops) {
        this.stops = stops;
        notifyDataSetChanged();
    }

    public Stop getStop(int position) {
        return stops.get(position);
    }

    @Override
    public int getCount() {
        return stops.size();
    }

    @Override
    public Object getItem(int position) {
        return getStop(position);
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
        ((TextView) view.findViewById(android.R.id.text1)).setText(StopNameFormatter.format(getStop(position).getName()));
        ((TextView) view.findViewById(android.R.id.text2)).setText(getStop(position).getFullName());
        return view;
    }
}
