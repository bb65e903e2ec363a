/*
 * Shows one route direction taken from intent extras, with its stop list and a map, and closes at
 * once if the extra is missing. RouteDirectionLoader fetches the stops and route shape; the stops
 * are put in the order of the direction's stop ids and drawn, and the map is fitted to them. The
 * map fragment is added in a posted Runnable, and until it reports ready, drawing is skipped and
 * the fitted bounds wait in pendingBounds. refreshData reloads live vehicle positions, fills in
 * their location from their stop, and redraws. A sticky alerts event can turn the direction label
 * into a button that opens the alerts, while tapping a stop row or a stop marker opens that stop's
 * detail screen.
 */
package nl.selvoto.travelguide.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.PolyUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import de.greenrobot.event.EventBus;
import me.nortavel.ormsync.OrmApplication;
import me.nortavel.ormsync.error.SyncError;
import me.nortavel.ormsync.listener.Callback;
import me.nortavel.ormsync.sync.SyncManager;
import me.nortavel.ormsync.sync.SyncTask;

import nl.selvoto.travelguide.R;
import nl.selvoto.travelguide.adapter.AlertListAdapter;
import nl.selvoto.travelguide.adapter.StopAdapter;
import nl.selvoto.travelguide.data.TravelguideConfig;
import nl.selvoto.travelguide.event.AlertsEvent;
import nl.selvoto.travelguide.model.Alert;
import nl.selvoto.travelguide.model.RouteDirection;
import nl.selvoto.travelguide.model.Stop;
import nl.selvoto.travelguide.model.VehiclePosition;
import nl.selvoto.travelguide.model.wrapper.RouteDirectionWrapper;
import nl.selvoto.travelguide.model.wrapper.VehiclePositionsWrapper;
import nl.selvoto.travelguide.ui.fragment.MapFragment;
import nl.selvoto.travelguide.ui.renderer.VehiclePositionRenderer;
import nl.selvoto.travelguide.ui.view.RouteNumberView;
import nl.selvoto.travelguide.util.AlertUtils;
import nl.selvoto.travelguide.util.DimensionUtils;
import nl.selvoto.travelguide.util.MapUtils;
import nl.selvoto.travelguide.util.RefreshTimer;
import nl.selvoto.travelguide.util.RouteDirectionLoader;
import nl.selvoto.travelguide.util.RouteTextFormatter;
import nl.selvoto.travelguide.util.StopNameFormatter;
import nl.selvoto.travelguide.util.VehiclePositionsLoader;
import nl.selvoto.travelguide.util.ViewAnimator;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.json.JSONArray;
import org.json.JSONException;

import roboguice.inject.InjectView;

/**
 * Detail view of a route direction
 */
public class RouteDirectionDetailActivity
        extends BaseActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener,
        GoogleMap.OnInfoWindowClickListener, MapFragment.MapExpandListener {

    /** Root layout, used to calculate the expanded map height */
	@InjectView(tag = "rlWrapper")
	RelativeLayout wrapperLayout;

    /** Title view showing the route name/description */
	@InjectView(android.R.id.title)
	TextView titleView;

    /** View showing the vehicle icon and number/letter of the route */
	@InjectView(tag = "txtvModalityNumber")
	RouteNumberView routeNumberView;

    /** Layout acting as actionbar within this activity */
	@InjectView(tag = "rlActionBar")
	RelativeLayout actionBarLayout;

    /** View showing the direction of the route direction */
	@InjectView(android.R.id.text1)
	TextView directionView;

    /** Listview containing the stops on the route direction */
	@InjectView(android.R.id.list)
	ListView stopListView;

    /** Layout used to resize the map */
	@InjectView(tag = "flMapWrapper")
	FrameLayout mapWrapper;

    /** Map fragment showing the map */
	MapFragment mapFragment;

    /** View containing text to show when there is an error */
	@InjectView(tag = "txtvDownloadError")
	TextView downloadErrorView;

    /** View shown while loading stops on route */
	@InjectView(tag = "pbLoading")
	ProgressBar loadingView;

    /** Adapter containing stops on route direction */
	private StopAdapter stopAdapter;

	/** List of stops on the route */
    private List<Stop> stops;

    /**
     * Result of addRouteDirections. A non-empty list lets updateMapContent draw the route and
     * stops.
     */
    private List<RouteDirection> routeMapObjects;
	/**
	 * Points decoded from the shape polyline; stays null when there is no shape or pendingStopIds
	 * holds ids, and MapUtils.drawRoute then gets null.
	 */
	private List<LatLng> routePoints;

	/** Data loader for loading data */
	private SyncManager dataLoader;

    /** Information about route direction */
    private RouteDirection routeDirection;

    /** Wrapper containing stops on route and geometry of route direction */
    private RouteDirectionWrapper routeDirectionWrapper;

    /** Loader for loading real-time vehicle positions on route-direction */
	private SyncTask<VehiclePositionsWrapper> vehiclePositionsLoader;
	/**
	 * Last positions from refreshData, handed to the renderer on every redraw; null before the
	 * first load answers.
	 */
	private List<VehiclePosition> vehiclePositions;

    /**
     * Created anew in each onResume and cancelled in onPause, so onPause relies on onResume having
     * run first.
     */
    private RefreshTimer refreshTimer;

    /**
     * Zero means not computed yet; onMapExpandChanged fills it on first use and reuses it after
     * that.
     */
    private int mapHeight;

	/**
	 * Filled by showAlertBanner; the direction label only gets its click listener when this holds
	 * at least one alert.
	 */
	private Collection<Alert> alerts;

    private VehiclePositionRenderer vehicleMarkers;

    /**
     * When it holds ids, loadRouteDirectionWrapper leaves routePoints undecoded.
     */
    private String[] pendingStopIds;

	/**
	 * Writes to titleView, directionView and routeNumberView, so those views must already be set
	 * when this runs.
	 */
	@Override
	protected void initData() {
        vehicleMarkers = ((TravelguideConfig)TravelguideConfig.getInstance()).getVehiclePositionRenderer();

		dataLoader = new SyncManager((OrmApplication) getApplication());
        routeDirection = getIntent().getParcelableExtra("extra_route_direction");
        if(routeDirection != null){
            // The stop from the extras is attached to the route direction so both can be sent on
            // to the stop detail screen.
            routeDirection.setStop(getIntent().getParcelableExtra("extra_route_direction_stop"));
        }

        // Without a route direction there is nothing to show and the later route id lookups would
        // have no object, so the screen closes.
        if(routeDirection == null){
            finish();
            return;

        } else {
            titleView.setText(RouteTextFormatter.format(
                    routeDirection.getRoute().getName()));

            directionView.setText(getResources().getString(R.string.direction_to, routeDirection.getHeadsign()));

            routeNumberView.setRoute(routeDirection.getRoute());

            // The first stop load starts here; refreshData repeats it only while no wrapper has
            // arrived.
            loadRouteDirectionWrapper();

            showAlertBanner();
		}
	}

    @Override
    protected void initViews() {
        setContentView(R.layout.route_direction_detail);

        wrapperLayout = (RelativeLayout) findViewById(R.id.rlWrapper);

		titleView = (TextView) findViewById(android.R.id.title);
		routeNumberView = (RouteNumberView) findViewById(R.id.txtvModalityNumber);
		actionBarLayout = (RelativeLayout) findViewById(R.id.rlActionBar);
		directionView = (TextView) findViewById(android.R.id.text1);
		stopListView = (ListView) findViewById(android.R.id.list);
		mapWrapper  = (FrameLayout) findViewById(R.id.flMapWrapper);
		downloadErrorView = (TextView) findViewById(R.id.txtvDownloadError);
		loadingView = (ProgressBar) findViewById(R.id.pbLoading);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_ab_up_compat);

        // The progress bar serves as the list's empty view until stops arrive; a failed load swaps
        // in the error text instead.
        stopListView.setDividerHeight(0);
		stopAdapter = new StopAdapter();
		stopListView.setAdapter(stopAdapter);

		stopListView.setOnItemClickListener(this);
		stopListView.setEmptyView(loadingView);

		//Add mapfragment
		new Handler().post(new Runnable(){

			@Override
			public void run() {

                // Guards the posted Runnable, which can run some time after initViews returned.
                if(getSupportFragmentManager() == null) return;

				mapFragment = TravelguideConfig.getMapFragmentFactory().createMapFragment
                        (true, false, TravelguideConfig.getMapFragmentFactory().getDefaultLocation().latitude,
                                TravelguideConfig.getMapFragmentFactory().getDefaultLocation().longitude);

				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
				fragmentTransaction.add(R.id.flMapWrapper, (Fragment)mapFragment);
				fragmentTransaction.commit();

                // setupMapFragment must come first because it fills routeMapObjects, which
                // updateMapContent needs before it draws the route and stops.
                mapFragment.setOnMapReadyListener(new MapFragment.MapReadyListener() {
					@Override
					public void onMapReady() {
						setupMapFragment();
						updateMapContent();
					}
				});
			}
		});
    }

    @Override
    protected void refreshData() {
        // Cancelling the previous task keeps only the newest vehicle request able to answer.
        if(vehiclePositionsLoader != null){
            vehiclePositionsLoader.cancel();
        }
        stopAdapter.notifyDataSetChanged();

        vehiclePositionsLoader = VehiclePositionsLoader.loadVehiclePositions((OrmApplication) getApplication(), dataLoader, new Callback<List<VehiclePositionsWrapper>>() {
            @Override
            public void onResult(List<VehiclePositionsWrapper> vehiclePositionsWrappers) {
                // A null result is ignored, and only the first wrapper of the list is used.
                if(vehiclePositionsWrappers != null){

                    final VehiclePositionsWrapper wrapper = vehiclePositionsWrappers.get(0);

                    // A position with no stop name, or with a stop id but no latitude, takes its
                    // coordinates and full name from the stop with that id; for example, stop id
                    // "S1" with no latitude gets S1's location. If no stop matches, the position
                    // is left unchanged.
                    for (final VehiclePosition position: wrapper.getVehiclePositions()){
                        //if we apparently didn't connect it to a stop yet and we know it's on a stop.
                        if(position.getStopName() == null || (position.getLatitude() == null && position.getStopId() != null)){
                            //find the stop for this vehicleposition
                            Stop stop = CollectionUtils.find(wrapper.getStops(), new Predicate<Stop>() {
                                @Override
                                public boolean evaluate(Stop stop) {
                                    return (position.getStopId() != null) && position.getStopId().equals(stop.getId());
                                }
                            });

                            //if we have a stop set the location and name of the vehicleposition
                            if(stop != null){
                                position.setLatitude(stop.getLatitude());
                                position.setLongitude(stop.getLongitude());
                                position.setStopName(stop.getFullName());
                            }
                        }

                        // Each position keeps a reference to the wrapper it came from, whether or
                        // not it was filled in.
                        position.setWrapper(wrapper);
                    }

                    vehiclePositions = wrapper.getVehiclePositions();
                    updateMapContent();
                }
            }
        }, null, routeDirection.getRoute().getId(), routeDirection.getDirectionId());

        // Retries the stop load on each refresh until a wrapper has been received, for example
        // after a failed first attempt.
        if(routeDirectionWrapper == null){
            loadRouteDirectionWrapper();
        }
    }

    private void loadRouteDirectionWrapper(){
        downloadErrorView.setVisibility(View.GONE);
        stopListView.setEmptyView(loadingView);

        RouteDirectionLoader.loadRouteDirection((OrmApplication)getApplication(), dataLoader, new Callback<List<RouteDirectionWrapper>>() {
            @Override
            public void onResult(List<RouteDirectionWrapper> wrappers) {
                // Only the first wrapper is read.
                routeDirectionWrapper = wrappers.get(0);

                //retrieve the routepoints from the geometry
                if(routeDirectionWrapper.getRouteDirection().getShape() != null
                        && (pendingStopIds == null || pendingStopIds.length == 0)) {
                    routePoints = PolyUtil.decode(
                            routeDirectionWrapper.getRouteDirection().getShape().getPolyline());
                }

                List<Stop> listOfStops = new ArrayList<>();
                final JSONArray stopIds = routeDirectionWrapper.getRouteDirection().getStopIds();

                if(stopIds != null){
                    //retrieve stops for routedirection according to the ids for this
                    //route direction
                    for (int i = 0; i < stopIds.length(); i++) {
                        // The loop index is copied into a final variable so the predicate can read
                        // it.
                        final int index = i;
                        // Stops follow the order of stopIds, and ids with no matching stop are
                        // skipped; with ids ["A","C"] and stops {C, A, B} the list becomes [A, C].
                        // A JSONException makes that id match nothing.
                        Stop stop = CollectionUtils.find(routeDirectionWrapper.getStops(), new Predicate<Stop>() {
                            @Override
                            public boolean evaluate(Stop stop) {
                                boolean equals = false;
                                try {
                                    equals = stopIds.getString(index).equals(stop.getId());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                return equals;
                            }
                        });

                        if (stop != null) {
                            listOfStops.add(stop);
                        }
                    }
                }

                stops = listOfStops;
                stopAdapter.setStops(stops);

                // Drawing comes before fitting; if the map is not ready, fitMapToStops stores the
                // bounds, and the next updateMapContent applies them.
                updateMapContent();
                fitMapToStops();

                //clear so that we overwrite stops
                routeDirection.setRouteDirectionWrappers(new ArrayList<RouteDirectionWrapper>());
                routeDirection.getRouteDirectionWrappers().add(routeDirectionWrapper);

                loadingView.setVisibility(View.GONE);
                downloadErrorView.setVisibility(View.GONE);
            }
        }, new Callback<SyncError>() {
            @Override
            public void onResult(SyncError error) {
                // The error text replaces the progress bar as the list's empty view, so it shows
                // while the list is empty.
                loadingView.setVisibility(View.GONE);
                stopListView.setEmptyView(downloadErrorView);
            }
        }, routeDirection.getRoute().getId(), routeDirection.getDirectionId());
    }

    /**
     * Reads the sticky AlertsEvent without subscribing, so only alerts already posted before this
     * call are considered.
     */
    private void showAlertBanner(){
        //show warning icon if there are alerts
        if(EventBus.getDefault().getStickyEvent(AlertsEvent.class) != null
                && EventBus.getDefault().getStickyEvent(AlertsEvent.class).getResponse() != null) {

            alerts = AlertUtils.getAlertsForRouteDirection(routeDirection,
                    EventBus.getDefault().getStickyEvent(AlertsEvent.class).getResponse().getAlerts());

            if (alerts != null && alerts.size() > 0) {

                directionView.setBackgroundResource(R.drawable.warning_clickable);
                directionView.setOnClickListener(this);
                directionView.setTextColor(getResources().getColor(android.R.color.white));
                directionView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_warning_round, 0, 0, 0);
                //force center with drawable
                int warningSize = DimensionUtils.dpToPx(40.0F, getResources());
                // Centres the icon within the left padding. With a left padding of 101 px and an
                // icon of 60 px, the drawable padding becomes 20 and the left padding 20 + 1 = 21.
                // The other three paddings are set to 0.
                int padding =
                        (directionView.getPaddingLeft() - warningSize) / 2;
                directionView.setCompoundDrawablePadding(padding);
                //Make sure this padding is set on the correct side
                directionView.setPadding(padding + (directionView.getPaddingLeft() - warningSize) % 2, 0, 0, 0);

            }

        }
    }

	@Override
	public void onResume(){
		super.onResume();
		// The timer is given this activity and 15000.
		refreshTimer = new RefreshTimer(this, 15000);
	}

	@Override
	public void onPause(){
		super.onPause();
		refreshTimer.cancel();
	}

	/**
	 * Sets the data and actionlisteners to the map
	 */
	private void setupMapFragment(){
		mapFragment.setMyLocationEnabled(false);
		mapFragment.setZoomControlsEnabled(true);
		mapFragment.setOnInfoWindowClickListener(this);
		mapFragment.setExpandable(true, this);

		// Called once the map is ready; a non-empty result is what lets updateMapContent draw the
		// route and stops.
		routeMapObjects = mapFragment.addRouteDirections(Collections.singletonList(routeDirection));
	}

    /**
     * Adds the routepoints, stops and vehicles to the map
     * Recenters the map
     */
	private void updateMapContent(){
        //don't update if not ready yet
        if(!mapFragment.isMapReady()){
            return;
        }

        // The map is cleared and fully redrawn on each call, so the route, stops and vehicles are
        // never drawn twice.
        mapFragment.clear();

        //Add routeline for route-direction to map
        if(routeMapObjects != null && routeMapObjects.size() > 0){
            MapUtils.drawRoute(getApplicationContext(), mapFragment, routePoints, true);

            MapUtils.drawStops(getResources(), mapFragment, stops, true);
        }

        // Vehicles are drawn even when the route is not, with null positions passed on as they
        // are.
        vehicleMarkers.render(getApplicationContext(), mapFragment, vehiclePositions, null);

        // Bounds saved while the map was not ready are applied once, then dropped.
        if(pendingBounds != null){
            mapFragment.moveToBounds(pendingBounds, getResources().getDimensionPixelSize(R.dimen.map_padding));
            pendingBounds = null;
        }
    }

    private LatLngBounds pendingBounds;

	/**
	 * Centers the map to within the bounds of the stop
	 */
	private void fitMapToStops(){
		// With no stops, the map keeps its current view.
		if(stops != null && stops.size() > 0){
			LatLngBounds bounds = MapUtils.getBounds(stops);

            if(mapFragment.isMapReady()){
                mapFragment.moveToBounds(bounds,
                        getResources().getDimensionPixelSize(R.dimen.map_padding));
            } else {
                pendingBounds = bounds;
            }
		}
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item){
    	if(item.getItemId() == android.R.id.home){
    		finish();
    		return true;
    	} else {
    		return super.onOptionsItemSelected(item);
    	}
    }

	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		Intent intent = new Intent(getApplicationContext(), RouteDirectionStopDetailActivity.class);
		intent.putExtra("extra_stop", stopAdapter.getStop(position));
        intent.putExtra("extra_route_direction", routeDirection);
        intent.putExtra("extra_route_direction_stop", routeDirection.getStop());
		startActivity(intent);
	}

	@Override
	public void onMapExpandChanged(boolean expand) {
		if(mapHeight == 0){
			// The expanded map fills the root layout minus the action bar and three medium rows;
			// for example, 1800 − 112 − 3 × 144 = 1256 px. It is measured on the first call and
			// then cached.
			mapHeight = wrapperLayout.getMeasuredHeight() - getResources().getDimensionPixelSize(R.dimen.size_actionbar)
					- getResources().getDimensionPixelSize(R.dimen.size_list_item_medium)*3;
		}

		// Expanding shrinks the custom action bar from double to single height while the map grows
		// to mapHeight. Collapsing reverses this, returning the map to map_view_height.
		if(expand){
			ViewAnimator.animateHeight(actionBarLayout, getResources().getDimensionPixelSize(R.dimen.abc_action_bar_default_height_doubled),
					getResources().getDimensionPixelSize(R.dimen.size_actionbar), getResources().getInteger(R.integer.animation_map_expand));
			ViewAnimator.animateHeight(mapWrapper, mapWrapper.getMeasuredHeight(), mapHeight, getResources().getInteger(R.integer.animation_map_expand));
		} else {
			ViewAnimator.animateHeight(actionBarLayout, getResources().getDimensionPixelSize(R.dimen.size_actionbar),
					getResources().getDimensionPixelSize(R.dimen.abc_action_bar_default_height_doubled), getResources().getInteger(R.integer.animation_map_expand));
			ViewAnimator.animateHeight(mapWrapper, mapWrapper.getMeasuredHeight(), getResources().getDimensionPixelSize(R.dimen.map_view_height), getResources().getInteger(R.integer.animation_map_expand));
		}
	}

	@Override
	public void onClick(View v) {
		// One alert opens its detail screen directly, while several open a chooser dialog first.
		if(alerts.size() == 1){
			Intent intent = new Intent(this, AlertDetailActivity.class);
			intent.putExtra("extra_alert", alerts.iterator().next());
			startActivity(intent);
		} else {
			AlertListAdapter dialogAdapter = new AlertListAdapter();
			dialogAdapter.setAlerts(alerts);

			new AlertDialog.Builder(this)
					.setAdapter(dialogAdapter, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(RouteDirectionDetailActivity.this, AlertDetailActivity.class);
							intent.putExtra("extra_alert", dialogAdapter.getItem(which));
							startActivity(intent);
						}
					})
					.setTitle(R.string.title_choose_alert)
					.create()
					.show();
		}
	}

	/**
	 * The stop is found by comparing the marker title with each stop's formatted name, and the
	 * first match wins. With no match, nothing happens.
	 */
	@Override
	public void onInfoWindowClick(final Marker marker) {
		//title of marker is the name of the stop
		Stop stop = CollectionUtils.find(stops, new Predicate<Stop>() {
            @Override
            public boolean evaluate(Stop stop) {
                return marker.getTitle().equals(StopNameFormatter.format(stop.getName()));
            }
        });

		if(stop != null){
			Intent intent = new Intent(getApplicationContext(), RouteDirectionStopDetailActivity.class);
			intent.putExtra("extra_stop", stop);
            intent.putExtra("extra_route_direction", routeDirection);
            intent.putExtra("extra_route_direction_stop", routeDirection.getStop());
			startActivity(intent);
		}
	}
}
