/*
 * Shows one trip as a list of its stops with departure times beside a map of the route, the chosen
 * stop and live vehicle positions. initData reads the timestamp, trip id, stop and route direction
 * from the intent and closes the activity if the timestamp or trip id is missing. initViews builds
 * the list and posts creation of the map fragment, whose ready callback runs setupMap and then
 * refreshMap. refreshData fetches vehicle positions and reloads the trip, and both results end in
 * refreshMap. That redraws everything from the shared fields stops, vehiclePositions and
 * routePolylines, with the paused and mapFitted flags controlling when drawing and the one-time
 * camera fit may happen.
 */
package nl.selvoto.travelguide.ui.activity;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.PolyUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import me.nortavel.ormsync.OrmApplication;
import me.nortavel.ormsync.listener.Callback;
import me.nortavel.ormsync.sync.SyncManager;
import me.nortavel.ormsync.sync.SyncTask;

import nl.selvoto.travelguide.R;
import nl.selvoto.travelguide.adapter.DepartureTimeAdapter;
import nl.selvoto.travelguide.data.TravelguideConfig;
import nl.selvoto.travelguide.model.DepartureStopPair;
import nl.selvoto.travelguide.model.DepartureTime;
import nl.selvoto.travelguide.model.RouteDirection;
import nl.selvoto.travelguide.model.Station;
import nl.selvoto.travelguide.model.Stop;
import nl.selvoto.travelguide.model.VehiclePosition;
import nl.selvoto.travelguide.model.base.Place;
import nl.selvoto.travelguide.model.wrapper.TripWrapper;
import nl.selvoto.travelguide.model.wrapper.VehiclePositionsWrapper;
import nl.selvoto.travelguide.ui.fragment.MapFragment;
import nl.selvoto.travelguide.ui.renderer.VehiclePositionRenderer;
import nl.selvoto.travelguide.ui.view.RouteNumberView;
import nl.selvoto.travelguide.util.RefreshTimer;
import nl.selvoto.travelguide.util.RouteTextFormatter;
import nl.selvoto.travelguide.util.StopNameFormatter;
import nl.selvoto.travelguide.util.TripLoader;
import nl.selvoto.travelguide.util.MapUtils;
import nl.selvoto.travelguide.util.VehiclePositionsLoader;
import nl.selvoto.travelguide.util.ViewAnimator;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;

import roboguice.inject.InjectView;

/**
 * Activity to show the stops and departures for a specific trip
 */
public class RouteDirectionTimeDetailActivity extends BaseActivity implements MapFragment.MapExpandListener {

    /**
     * Each of these views is also looked up by id in initViews, which overwrites whatever
     * injection placed in these fields.
     */
    @InjectView(android.R.id.text1) TextView titleView;
    @InjectView(android.R.id.text2) TextView subtitleView;
    @InjectView(tag = "rlWrapper") RelativeLayout wrapperLayout;
    @InjectView(tag = "txtvModalityNumber") RouteNumberView routeNumberView;
    @InjectView(tag = "rlActionBar") RelativeLayout actionBarLayout;
    @InjectView(android.R.id.list) ListView listView;
    @InjectView(tag = "flMapWrapper") FrameLayout mapWrapper;
    @InjectView(tag = "txtvDownloadError") TextView downloadErrorView;
    @InjectView(tag = "pbLoading") ProgressBar loadingProgress;

    private SyncManager syncManager;
    private DepartureTimeAdapter departureAdapter;
    private MapFragment mapFragment;
    private Stop stop;
    private RouteDirection routeDirection;
    /**
     * Zero means not yet computed; computeHeaderHeight fills it once and later calls leave it
     * unchanged.
     */
    private int headerHeight;
    private SyncTask<VehiclePositionsWrapper> vehiclePositionsRequest;
    private List<VehiclePosition> vehiclePositions;
    private List<Stop> stops = new ArrayList<Stop>(); // These are the stops on this trip (served by the trip, not the stop)
    private VehiclePositionRenderer vehicleRenderer;
    private RefreshTimer refreshTimer;
    /**
     * Seconds, since the title multiplies it by 1000 to build a Date; -1 when the intent extra is
     * absent.
     */
    private long timestamp;
    private String tripId;
    /**
     * Set by setupMap once the map is ready; refreshMap draws the route line and stop markers only
     * while this list is non-empty.
     */
    private List<RouteDirection> routePolylines;
    /**
     * Set after the camera has been moved to the trip's stops, so later refreshes do not reset the
     * user's pan or zoom.
     */
    private boolean mapFitted;
    /**
     * Toggled in onPause and onResume; while true, refreshMap and fitBoundsToStops do nothing.
     */
    private boolean paused;

    @SuppressLint("LongLogTag")
    @Override
    protected void initData() {
        vehicleRenderer = ((TravelguideConfig) TravelguideConfig.getInstance()).getVehiclePositionRenderer();
        // -1 marks a missing timestamp and is checked below together with a null trip id.
        timestamp = getIntent().getLongExtra("extra_timestamp", -1);
        tripId = getIntent().getStringExtra("extra_trip_id");

        Log.i("RouteDirectionTimeDetailActivity", "timestamp: " + timestamp + ", TripId: " + tripId);

        if(timestamp != -1 && tripId != null) {
            syncManager = new SyncManager((OrmApplication) getApplication());

            // Load stop
            Place place = getIntent().getParcelableExtra("extra_stop");
            routeDirection = getIntent().getParcelableExtra("extra_route_direction");

            // Set route direction stop
            Stop routeDirectionStop = getIntent().getParcelableExtra("extra_route_direction_stop");
            // Attaches the separately passed stop to the route direction, so the Station branch
            // below can read it back through getStop.
            routeDirection.setStop(routeDirectionStop);

            // If the stop is a station, use the stop of the route direction
            if(place instanceof Station) {
                // For a station, the route direction's stop becomes the stop used for the title,
                // the map marker and the list selection.
                this.stop = routeDirection.getStop();
            } else {
                this.stop = (Stop) place;
            }

            // Set title
            if(stop != null && routeDirection.getRoute() != null) {
                // Show formatted stop name
                setTitle(Html.fromHtml(StopNameFormatter.format(stop.getName()) + " <strong>" + new SimpleDateFormat("HH:mm").format(new Date(timestamp * 1000)) + "</strong>"));

                titleView.setText(RouteTextFormatter.format(routeDirection.getRoute().getShortName()));

                routeNumberView.setRoute(routeDirection.getRoute());

                // Set direction
                subtitleView.setText(getResources().getString(R.string.direction_to, routeDirection.getHeadsign()));
            }
        } else {
            finish(); // Timestamp or trip id missing
        }
    }

    /**
     * Load trip information and set it in the adapter
     *
     * @param timestamp Timestamp of the trip
     * @param tripId Id of the trip to load
     */
    public void loadTrips(long timestamp, String tripId) {
        TripLoader.load((OrmApplication) getApplication(), syncManager, new Callback<List<TripWrapper>>() {

            @Override
            public void onResult(List<TripWrapper> tripWrappers) {
                // Only the first wrapper in the result is read.
                TripWrapper tripWrapper = tripWrappers.get(0);
                // The adapter items, selection and stop list are cleared first, so each reload
                // replaces the previous rows instead of appending to them.
                departureAdapter.getItems().clear();
                departureAdapter.setSelected(null);
                stops.clear();

                // Set the departures
                for(final DepartureTime departureTime : tripWrapper.mTrip.getDepartureTimes()) {
                    DepartureStopPair stopPair = new DepartureStopPair();
                    stopPair.departure = departureTime;
                    // Finds the stop whose id equals the departure's stop id; a departure with no
                    // matching stop is skipped by the null check below.
                    stopPair.stop = CollectionUtils.find(tripWrapper.mStops, new Predicate<Stop>() {
                        @Override
                        public boolean evaluate(Stop stop) {
                            return departureTime.getStopId().equals(stop.getId());
                        }
                    });

                    if(stopPair.stop != null) {
                        departureAdapter.getItems().add(stopPair);

                        // Matching uses names rather than ids, so a row whose stop has another id
                        // but the same name is still selected; when several rows match, the last
                        // one wins.
                        if(stopPair.stop.getName().equals(stop.getName())) {
                            departureAdapter.setSelected(stopPair);
                        }

                        stops.add(stopPair.stop);
                    }
                }
                departureAdapter.notifyDataSetChanged();

                // Set list item selection
                if(departureAdapter.getSelected() != null) {
                    // Scrolls the list so the selected departure's row is shown.
                    int selection = departureAdapter.getItems().indexOf(departureAdapter.getSelected());
                    listView.setSelection(selection);
                }

                loadingProgress.setVisibility(View.GONE);

                // Fits the camera first, then redraws the markers and route, which now include the
                // freshly loaded stops.
                fitBoundsToStops();
                refreshMap();
            }
        }, null, timestamp, tripId);
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.route_direction_time_detail);

        wrapperLayout = (RelativeLayout) findViewById(R.id.rlWrapper);
        titleView = (TextView) findViewById(android.R.id.text1);
        routeNumberView = (RouteNumberView) findViewById(R.id.txtvModalityNumber);
        actionBarLayout = (RelativeLayout) findViewById(R.id.rlActionBar);
        listView = (ListView) findViewById(android.R.id.list);
        mapWrapper = (FrameLayout) findViewById(R.id.flMapWrapper);
        downloadErrorView = (TextView) findViewById(R.id.txtvDownloadError);
        loadingProgress = (ProgressBar) findViewById(R.id.pbLoading);
        subtitleView = (TextView) findViewById(android.R.id.text2);

        // Set up the action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_ab_up_compat);

        // Set up the listview
        listView.setDividerHeight(0);
        departureAdapter = new DepartureTimeAdapter();
        listView.setAdapter(departureAdapter);
        // The progress bar doubles as the list's empty view and is hidden explicitly once the trip
        // has loaded.
        listView.setEmptyView(loadingProgress);

        // Set up the map as a posted task on the main thread
        Handler prepareHandler = new Handler();
        // Posting defers map creation until the current main-thread work, including the rest of
        // initViews, has finished.
        prepareHandler.post(new Runnable() {

            @Override
            public void run() {
                // If initData called finish(), isFinishing() is true and no map is created.
                if(getSupportFragmentManager() != null && !isFinishing()) {
                    // The map is created centred on the chosen stop's coordinates.
                    mapFragment = TravelguideConfig.getMapFragmentFactory().createMapFragment(true, false, stop.getLatitude(), stop.getLongitude());
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.add(R.id.flMapWrapper, (Fragment) mapFragment);
                    transaction.commit();

                    mapFragment.setOnMapReadyListener(new MapFragment.MapReadyListener() {

                        @Override
                        public void onMapReady() {
                            // setupMap must run before refreshMap, because refreshMap draws the
                            // route only after routePolylines has been set.
                            setupMap();
                            refreshMap();

                        }
                    });
                }
            }
        });
    }

    private void setupMap() {
        mapFragment.setZoomControlsEnabled(false);
        mapFragment.setMyLocationEnabled(true);
        mapFragment.setExpandable(true, this);

        // The returned list is kept only so refreshMap can tell that route directions have been
        // added.
        routePolylines = mapFragment.addRouteDirections(Collections.singletonList(routeDirection));
    }

    /**
     * Fit bounds to all stops in the current stop pair
     */
    private void fitBoundsToStops() {
        // Zoom the map to the appropriate area when not already zoomed in
        if(!paused && !mapFitted && stops != null && stops.size() > 0 && mapFragment.isMapReady()) {
            // Bounds enclosing every stop on the trip; the camera is moved to them with
            // map_padding pixels of padding.
            LatLngBounds bounds = MapUtils.getBounds(stops);
            if(mapFragment.isMapReady()) {
                mapFragment.moveToBounds(bounds, getResources().getDimensionPixelSize(R.dimen.map_padding));
                // The camera is fitted only once per activity instance.
                mapFitted = true;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new timer is created on each resume because onPause cancels the previous one.
        refreshTimer =  new RefreshTimer(this, 15000);
        paused = false;
    }

    @Override
    public void onPause() {
        super.onPause();

        refreshTimer.cancel(); // Stop refresh task
        paused = true;
    }

    /**
     * Compute the header height
     */
    private void computeHeaderHeight() {
        if(headerHeight == 0) {
            // Map height when expanded: the wrapper's measured height minus the action bar and one
            // large list item; for example 1000 − 56 − 72 = 872 pixels.
            headerHeight = wrapperLayout.getMeasuredHeight() - getResources().getDimensionPixelSize(R.dimen.size_actionbar) - getResources().getDimensionPixelSize(R.dimen.size_list_item_big);
        }
    }

    private void refreshMap() {
        if(!paused && mapFragment != null && mapFragment.isMapReady()) {
            // Clearing removes every overlay, so the route, the stop markers, the chosen stop and
            // the vehicles are all redrawn on each call.
            mapFragment.clear();

            if(routePolylines != null && routePolylines.size() > 0 && routeDirection.getShape() != null) {
                // Draw route polyline
                List<LatLng> points = PolyUtil.decode(routeDirection.getShape().getPolyline());
                MapUtils.drawRoute(getApplicationContext(), mapFragment, points, true);

                // Add markers for route stops
                MapUtils.drawStops(getResources(), mapFragment, stops, false);
            }

            // Re-add stop marker
            addStopMarker();

            // Re-add all vehicle positions
            if(vehiclePositions != null) {
                // Uses the positions kept from the last refreshData result, so vehicles stay
                // visible after a redraw triggered by other data.
                vehicleRenderer.render(getApplicationContext(), mapFragment, vehiclePositions, null);
            }

            // Fitting here covers the case where the stops arrived before the map was ready and
            // the earlier attempt was skipped.
            fitBoundsToStops();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        // The home button closes this activity rather than starting a parent activity.
        if(item.getItemId() == android.R.id.home) {
            finish();
            consumed = true;
        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    private void addStopMarker() {
        if(stop != null) {
            LatLng point = new LatLng(stop.getLatitude(), stop.getLongitude());
            mapFragment.addMarker(point, R.drawable.ic_marker_stop_theme, null, 0.5f, 1f, true);
        }
    }

    @Override
    protected void refreshData() {
        if(vehiclePositionsRequest != null) {
            // Any request still in flight is cancelled before a new one is started.
            vehiclePositionsRequest.cancel();
        }

        vehiclePositionsRequest = VehiclePositionsLoader.loadVehiclePositions((OrmApplication) getApplication(), syncManager, new Callback<List<VehiclePositionsWrapper>>() {

            @Override
            public void onResult(List<VehiclePositionsWrapper> wrappers) {
                if(wrappers != null) {
                    // Only the first wrapper is used, and its vehicle list is reused for storage
                    // and drawing.
                    VehiclePositionsWrapper wrapper = wrappers.get(0);

                    for(final VehiclePosition vehiclePosition : wrapper.getVehiclePositions()) {
                        // Take missing coordinates from the stop of the vehicle position
                        if((vehiclePosition.getLatitude() == null || vehiclePosition.getLongitude() == null) && vehiclePosition.getStopId() != null) {
                            Stop stop = CollectionUtils.find(wrapper.getStops(), new Predicate<Stop>() {
                                @Override
                                public boolean evaluate(Stop stop) {
                                    return vehiclePosition.getStopId().equals(stop.getId());
                                }
                            });

                            if(stop != null) {
                                vehiclePosition.setLatitude(stop.getLatitude());
                                vehiclePosition.setLongitude(stop.getLongitude());
                            }
                        }

                        // Each vehicle gets a link to its wrapper, which is then available when
                        // the positions are rendered.
                        vehiclePosition.setWrapper(wrapper);
                    }

                    vehiclePositions = wrapper.getVehiclePositions(); // Store positions for re-drawing
                    refreshMap();
                }
            }

        }, null, routeDirection.getRoute().getId(), routeDirection.getDirectionId());

        // The trip's departures are reloaded on every refresh as well, so the list updates
        // together with the vehicles.
        loadTrips(timestamp, tripId);
    }

    @Override
    public void onMapExpandChanged(boolean expanded) {
        // Computed on the first toggle, when the layout has been measured and the wrapper height
        // is known.
        computeHeaderHeight();
        if(expanded) {
            // Expand map
            ViewAnimator.animateHeight(actionBarLayout, getResources().getDimensionPixelSize(R.dimen.abc_action_bar_default_height_doubled), getResources().getDimensionPixelSize(R.dimen.size_actionbar), getResources().getInteger(R.integer.animation_map_expand));
            ViewAnimator.animateHeightWithCallback(mapWrapper, getResources().getInteger(R.integer.animation_map_expand), mapWrapper.getMeasuredHeight(), headerHeight, null);

            // Disable scrolling when in map mode
            listView.setEnabled(false);
        } else {
            // Collapse map
            ViewAnimator.animateHeight(actionBarLayout, getResources().getDimensionPixelSize(R.dimen.size_actionbar), getResources().getDimensionPixelSize(R.dimen.abc_action_bar_default_height_doubled), getResources().getInteger(R.integer.animation_map_expand));
            // Collapsing returns the action bar to its doubled height and the map to the fixed
            // map_view_height.
            ViewAnimator.animateHeight(mapWrapper, mapWrapper.getMeasuredHeight(), getResources().getDimensionPixelSize(R.dimen.map_view_height), getResources().getInteger(R.integer.animation_map_expand));

            // Re-enable scrolling
            listView.setEnabled(true);
        }
    }
}
