/*
 * A three-page pager whose pages are list fragments, each loading its own data. Stops and stations
 * come from two sync requests. Route directions come from one request per configured route type.
 * Alerts come from a sticky EventBus event. Clicking a row opens the matching detail activity,
 * with that row's model as an extra.
 */
package nl.selvoto.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import de.greenrobot.event.EventBus;
import me.nortavel.ormprovider.query.QueryBuilder;
import me.nortavel.ormsync.OrmApplication;
import me.nortavel.ormsync.listener.Callback;
import me.nortavel.ormsync.sync.SyncManager;
import me.nortavel.ormsync.sync.SyncTask;
import me.nortavel.ormsync.util.SyncUtils;
import nl.selvoto.travelguide.R;
import nl.selvoto.travelguide.adapter.AlertListAdapter;
import nl.selvoto.travelguide.adapter.RouteDirectionAdapter;
import nl.selvoto.travelguide.adapter.StopAdapter;
import nl.selvoto.travelguide.constants.RouteTypes;
import nl.selvoto.travelguide.data.TravelguideConfig;
import nl.selvoto.travelguide.event.AlertsEvent;
import nl.selvoto.travelguide.model.Alert;
import nl.selvoto.travelguide.model.Route;
import nl.selvoto.travelguide.model.RouteDirection;
import nl.selvoto.travelguide.model.Station;
import nl.selvoto.travelguide.model.Stop;
import nl.selvoto.travelguide.ui.activity.AlertDetailActivity;
import nl.selvoto.travelguide.ui.activity.RouteDirectionDetailActivity;
import nl.selvoto.travelguide.ui.activity.StopDetailActivity;

/**
 * The tabs of the start screen: stops, lines and disturbances.
 */
public class TabPagerAdapter extends FragmentPagerAdapter {

    /**
     * The page count is this array's length, so getItem's positions 0, 1 and 2 must follow this
     * order.
     */
    private static final int[] TITLES = {R.string.tab_stops, R.string.tab_lines, R.string.tab_disturbances};

    private final Context context;

    public TabPagerAdapter(FragmentManager fragmentManager, Context context) {
        super(fragmentManager);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        // Any position above 1 gives the disturbances page. FragmentPagerAdapter calls getItem
        // only when it has no fragment for that position yet, so a new fragment is not built on
        // every page change.
        return position == 0 ? new StopsFragment() : position == 1 ? new LinesFragment() : new DisturbancesFragment();
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Position must be 0 to 2, or the array lookup throws ArrayIndexOutOfBoundsException.
        return context.getString(TITLES[position]);
    }

    /**
     * All stations and stops.
     */
    public static class StopsFragment extends ListFragment {

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // The list gets this adapter only in the stops callback. Stations fill the same
            // adapter whenever their own callback runs.
            final StopAdapter adapter = new StopAdapter();
            OrmApplication app = (OrmApplication) getActivity().getApplication();
            // Both reads go through this one manager and pass null as the error callback.
            SyncManager syncManager = new SyncManager(app);
            // No query is given, so the read is not filtered.
            SyncUtils.enqueue(app, syncManager, new SyncTask<>(app,
                    SyncUtils.createRequest(-1L, 0L, Station.class, false, null, null),
                    new Callback<List<Station>>() {
                        @Override
                        public void onResult(List<Station> stations) {
                            adapter.setStations(stations);
                        }
                    }, null));
            SyncUtils.enqueue(app, syncManager, new SyncTask<>(app,
                    SyncUtils.createRequest(-1L, 0L, Stop.class, false, null, null),
                    new Callback<List<Stop>>() {
                        @Override
                        public void onResult(List<Stop> stops) {
                            adapter.setStops(stops);
                            // Setting the adapter here rather than earlier keeps the
                            // ListFragment's progress indicator up until the stops arrive.
                            setListAdapter(adapter);
                        }
                    }, null));
        }

        @Override
        public void onListItemClick(ListView list, View view, int position, long id) {
            // The adapter's place at the clicked row goes to StopDetailActivity under
            // extra_stop_view_model.
            startActivity(new Intent(getActivity(), StopDetailActivity.class)
                    .putExtra("extra_stop_view_model", ((StopAdapter) getListAdapter()).getPlace(position)));
        }
    }

    /**
     * The route directions of the config's route types.
     */
    public static class LinesFragment extends ListFragment {

        /**
         * A field, so the click handler reads the same adapter that the load callbacks fill.
         */
        private final RouteDirectionAdapter adapter = new RouteDirectionAdapter();

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Shared by all per-type callbacks. Each callback adds its batch, re-sorts the whole
            // list and pushes it to the adapter, so the list grows as each type arrives.
            final List<RouteDirection> routeDirections = new ArrayList<>();
            OrmApplication app = (OrmApplication) getActivity().getApplication();
            SyncManager manager = new SyncManager(app);
            // One request per configured route type: if tram and bus are configured, two requests
            // run and the callback below runs twice.
            for (int routeType : ((TravelguideConfig) TravelguideConfig.getInstance()).getRouteTypes()) {
                SyncUtils.enqueue(app, manager, new SyncTask<>(app,
                        SyncUtils.createRequest(-1L, 0L, RouteDirection.class, false,
                                new QueryBuilder().add("route_type", String.valueOf(routeType)).build(), null),
                        new Callback<List<RouteDirection>>() {
                            @Override
                            public void onResult(List<RouteDirection> result) {
                                routeDirections.addAll(result);
                                // Re-sorting the whole list after each batch orders directions by
                                // RouteDirection's natural order, not by which type's response
                                // came first.
                                Collections.sort(routeDirections);
                                adapter.setRouteDirections(routeDirections);
                                // Called on every batch. The first call replaces the loading
                                // indicator with the list.
                                setListAdapter(adapter);
                            }
                        }, null));
            }
        }

        @Override
        public void onListItemClick(ListView list, View view, int position, long id) {
            // The row position indexes the adapter directly, since the list has no header rows.
            startActivity(new Intent(getActivity(), RouteDirectionDetailActivity.class)
                    .putExtra("extra_route_direction", adapter.getRouteDirection(position)));
        }
    }

    /**
     * The current alerts; with "extra_route_type" only those of that type (an index in
     * RouteTypes.TYPES). An alert without routes concerns a stop, so it has the config's types.
     */
    public static class DisturbancesFragment extends ListFragment {

        /**
         * A field, so the click handler reads the alerts that onEvent last set.
         */
        private final AlertListAdapter adapter = new AlertListAdapter();

        @Override
        public void onStart() {
            super.onStart();
            // registerSticky delivers the last posted AlertsEvent right away, so alerts show even
            // if they were loaded before this page started.
            EventBus.getDefault().registerSticky(this);
        }

        @Override
        public void onStop() {
            super.onStop();
            // Unregistering stops events while the page is stopped. The sticky registration in
            // onStart catches up when the page returns.
            EventBus.getDefault().unregister(this);
        }

        /**
         * EventBus finds this method by its onEvent name and calls it on the posting thread. Each
         * event rebuilds the list from scratch.
         */
        public void onEvent(AlertsEvent event) {
            Intent intent = getActivity().getIntent();
            List<Alert> alerts = new ArrayList<>();
            for (Alert alert : event.getResponse().getAlerts()) {
                // extra_route_type is an index into RouteTypes.TYPES, not a type code, so the
                // extra 1 filters by TYPES[1]. Without the extra, every alert is kept. The default
                // 0 is never used, because hasExtra is checked first.
                if (!intent.hasExtra("extra_route_type") || hasType(alert, RouteTypes.TYPES[intent.getIntExtra("extra_route_type", 0)])) {
                    alerts.add(alert);
                }
            }
            adapter.setAlerts(alerts);
            setListAdapter(adapter);
        }

        private static boolean hasType(Alert alert, int type) {
            // An alert matches when any of its routes has the type.
            for (Route route : alert.getRoutes()) {
                if (route.getType() == type) {
                    return true;
                }
            }
            // An alert with no routes matches only when the type is one of the configured route
            // types. For example, such an alert appears on the tram filter only if tram is
            // configured.
            if (alert.getRoutes().isEmpty()) {
                for (int routeType : ((TravelguideConfig) TravelguideConfig.getInstance()).getRouteTypes()) {
                    if (routeType == type) {
                        return true;
                    }
                }
            }
            // An alert that has routes, none of them of this type, is left out even if the type is
            // configured.
            return false;
        }

        @Override
        public void onListItemClick(ListView list, View view, int position, long id) {
            // The alert at the clicked row goes to AlertDetailActivity under extra_alert.
            startActivity(new Intent(getActivity(), AlertDetailActivity.class).putExtra("extra_alert", adapter.getItem(position)));
        }
    }
}
