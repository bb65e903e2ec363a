/*
 * Shows one route direction at one stop: its upcoming departure times, a map with the route, its
 * stops and live vehicles, any service alerts, and a toggle for departure notifications. The stop
 * and route direction arrive as intent extras. initData fills the departure list and starts three
 * loads: the stop's times, the route shape, and later the vehicle positions from refreshData. Each
 * load finishes in a callback that updates the adapter or calls updateMap. updateMap draws only
 * when the map fragment exists, reports ready and the activity is not paused, so setup order and
 * the paused and routeShapeReady flags decide when the map is drawn. Subscriptions are saved or
 * deleted through the account's sync tasks when an account is present, otherwise through a local
 * Dao, and each change is announced with a SubscriptionChangedEvent.
 */
package nl.selvoto.travelguide.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import me.nortavel.ormprovider.dao.Dao;
import me.nortavel.ormsync.OrmApplication;
import me.nortavel.ormsync.error.SyncError;
import me.nortavel.ormsync.listener.Callback;
import me.nortavel.ormsync.sync.SyncManager;
import me.nortavel.ormsync.sync.SyncTask;

import nl.selvoto.travelguide.R;
import nl.selvoto.travelguide.TravelguideApplication;
import nl.selvoto.travelguide.adapter.AlertListAdapter;
import nl.selvoto.travelguide.adapter.StopDepartureTimeAdapter;
import nl.selvoto.travelguide.event.AccountEvent;
import nl.selvoto.travelguide.event.AlertsEvent;
import nl.selvoto.travelguide.event.SubscriptionChangedEvent;
import nl.selvoto.travelguide.data.TravelguideConfig;
import nl.selvoto.travelguide.model.Alert;
import nl.selvoto.travelguide.model.DepartureTime;
import nl.selvoto.travelguide.model.RouteDirection;
import nl.selvoto.travelguide.model.Station;
import nl.selvoto.travelguide.model.Stop;
import nl.selvoto.travelguide.model.Subscription;
import nl.selvoto.travelguide.model.VehiclePosition;
import nl.selvoto.travelguide.model.base.Place;
import nl.selvoto.travelguide.model.wrapper.RouteDirectionWrapper;
import nl.selvoto.travelguide.model.wrapper.StopWrapper;
import nl.selvoto.travelguide.model.wrapper.VehiclePositionsWrapper;
import nl.selvoto.travelguide.ui.renderer.VehiclePositionRenderer;
import nl.selvoto.travelguide.ui.dialog.NotificationSettingsDialog;
import nl.selvoto.travelguide.ui.fragment.GoogleMapFragment;
import nl.selvoto.travelguide.ui.fragment.MapFragment;
import nl.selvoto.travelguide.ui.view.RouteNumberView;
import nl.selvoto.travelguide.util.AlertUtils;
import nl.selvoto.travelguide.util.BackgroundTask;
import nl.selvoto.travelguide.util.DepartureTimeUtils;
import nl.selvoto.travelguide.util.MapUtils;
import nl.selvoto.travelguide.util.RefreshTimer;
import nl.selvoto.travelguide.util.RouteDirectionLoader;
import nl.selvoto.travelguide.util.RouteTextFormatter;
import nl.selvoto.travelguide.util.StopNameFormatter;
import nl.selvoto.travelguide.util.SubscriptionLoader;
import nl.selvoto.travelguide.util.VehiclePositionsLoader;
import nl.selvoto.travelguide.util.ViewAnimator;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;

import org.json.JSONArray;
import org.json.JSONException;

import roboguice.inject.InjectView;

/**
 * Besides its own clicks, the activity listens for list item taps, the map's my-location button,
 * map touches, map expand changes and the notification settings dialog, all through the interfaces
 * it implements.
 */
public class RouteDirectionStopDetailActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, GoogleMap.OnMyLocationButtonClickListener, NotificationSettingsDialog.NotificationSettingsListener, MapFragment.MapExpandListener, MapFragment.MapTouchListener {

    @InjectView(tag = "rlWrapper")
    RelativeLayout wrapperLayout;

    @InjectView(tag = "llWarning")
    LinearLayout warningLayout;

    @InjectView(tag = "flMapWrapper")
    FrameLayout mapWrapper;

    @InjectView(tag = "rlActionBar")
    RelativeLayout actionBarLayout;

    @InjectView(value = android.R.id.list)
    ListView stopTimesList;

    @InjectView(value = android.R.id.text1)
    TextView titleText;

    @InjectView(tag = "txtvModalityNumber")
    RouteNumberView routeNumberView;

    @InjectView(value = android.R.id.text2)
    TextView directionText;

    @InjectView(tag = "txtvNoTimes")
    TextView noTimesText;

    @InjectView(tag = "pbLoading")
    ProgressBar loadingProgress;

    @InjectView(tag = "pbLoadingSmall")
    ProgressBar smallLoadingProgress;

    /**
     * Created in initViews and filled from initData and loadStops. updateMap also reads its
     * departure times to pass them to the vehicle renderer.
     */
    private StopDepartureTimeAdapter timesAdapter;

    /**
     * The stop whose times are shown. When the extra is a Station, it is the route direction's own
     * stop rather than the extra itself, so it can be null.
     */
    private Stop stop;
    private RouteDirection routeDirection;

    /**
     * Taken from the first element of the wrapper list. It supplies the shape, stop ids and stops
     * that prepareStopList turns into map data.
     */
    private RouteDirectionWrapper routeDirectionWrapper;

    /**
     * Built in the order of the wrapper's stop ids. An entry is null when no stop in the wrapper
     * has that id.
     */
    private List<Stop> stopsOnRoute;
    /**
     * Polyline points decoded from the route shape, drawn by updateMap.
     */
    private List<LatLng> routePoints;

    /**
     * Kept so that refreshData can cancel the previous vehicle load before it starts a new one.
     */
    private SyncTask<VehiclePositionsWrapper> vehiclePositionsTask;
    /**
     * Replaced as a whole by each vehicle load and handed to the renderer on every map update. It
     * stays null until the first load returns.
     */
    private List<VehiclePosition> vehiclePositions;

    /**
     * Holds the latest account subscription task. The save callback ignores results while it is
     * null, and the delete callback commits it.
     */
    private SyncTask<Subscription> subscriptionLoadTask;

    MapFragment mapFragment;
    private VehiclePositionRenderer vehicleRenderer;

    /**
     * A new timer is created in each onResume and cancelled in onPause.
     */
    private RefreshTimer refreshTimer;

    /**
     * Alerts that apply to this stop and direction, set by showAlerts. onClick reads them when the
     * warning bar is tapped.
     */
    private Collection<Alert> alerts;

    /**
     * Stays null until onCreateOptionsMenu runs, so updateNotificationIcon only changes the icon
     * after the menu exists.
     */
    private Menu optionsMenu;

    private boolean notificationEnabled;
    
    /**
     * For map fragments other than GoogleMapFragment, this stops the route and stops from being
     * drawn more than once.
     */
    private boolean routeDrawn;

    /**
     * Set once prepareStopList has the decoded points and the stop list. While it is false,
     * updateMap tries prepareStopList before drawing.
     */
    private boolean routeShapeReady;
    
    /**
     * True between onPause and onResume. While it is set, updateMap only marks refreshPending.
     */
    private boolean paused;
    
    /**
     * Set by updateMap whenever it cannot draw, and cleared when a draw goes ahead.
     */
    private boolean refreshPending;

    private SyncManager syncManager;

    @Override
    protected void initData() {
        // The renderer comes from the app config, so how vehicles look on the map is decided there
        // and not in this activity.
        vehicleRenderer = ((TravelguideConfig) TravelguideConfig.getInstance()).getVehiclePositionRenderer();

        syncManager = new SyncManager((OrmApplication) getApplication());

        // The stop extra is read as a general Place, because it may be a Station or a Stop.
        // Without it or the route direction there is nothing to show, so the activity finishes.
        Place place = getIntent().getParcelableExtra("extra_stop");
        routeDirection = getIntent().getParcelableExtra("extra_route_direction");
        if (place == null || routeDirection == null) {
            finish();
        } else {
            // Sets the route direction's stop from its own extra first. When the place is a
            // Station, that value is kept and copied into stop below.
            routeDirection.setStop(getIntent().getParcelableExtra("extra_route_direction_stop"));
            // The adapter must already exist here, since it is created in initViews.
            timesAdapter.setRouteDirection(routeDirection);
            if (routeDirection.getDepartureTimes() != null) {
                // filterInverse removes every time for which the predicate is true. The times that
                // isExpired reports as expired, with 120000 ms (two minutes) as its second
                // argument, are dropped before the adapter first shows the list.
                CollectionUtils.filterInverse(routeDirection.getDepartureTimes(), new Predicate<DepartureTime>() {
                    @Override
                    public boolean evaluate(DepartureTime item) {
                        return DepartureTimeUtils.isExpired(item, 120000);
                    }
                });
                timesAdapter.setDepartureTimes(routeDirection.getDepartureTimes());
            }

            // For a Stop extra, the stop replaces the route direction's stop, so both fields point
            // at the same object.
            if (place instanceof Station) {
                stop = routeDirection.getStop();
            } else {
                stop = (Stop) place;
                routeDirection.setStop(stop);
            }

            loadStops();
            loadRouteDirectionWrapper();

            // The header texts are set only when both the stop and the route are known. Otherwise
            // the header keeps its layout defaults.
            if (stop != null && routeDirection.getRoute() != null) {
                setTitle(StopNameFormatter.format(stop.getName()));
                titleText.setText(RouteTextFormatter.format(routeDirection.getRoute().getName()));
                routeNumberView.setRoute(routeDirection.getRoute());
                directionText.setText(getResources().getString(R.string.direction_to, routeDirection.getHeadsign()));
            }

            showAlerts();
        }
    }

    /**
     * Uses the wrappers already on the route direction when present. Otherwise it loads them by
     * route id and direction id and uses the first result. Both paths end in prepareStopList,
     * which may trigger a map update.
     */
    private void loadRouteDirectionWrapper() {
        if (routeDirection.getRouteDirectionWrappers() == null) {
            RouteDirectionLoader.loadRouteDirection((OrmApplication) getApplication(), syncManager, new Callback<List<RouteDirectionWrapper>>() {
                @Override
                public void onResult(List<RouteDirectionWrapper> model) {
                    // Only the first wrapper of the loaded list is used. The list is read without
                    // a size check.
                    routeDirectionWrapper = model.get(0);
                    prepareStopList();
                }
            }, null, routeDirection.getRoute().getId(), routeDirection.getDirectionId());
        } else {
            routeDirectionWrapper = routeDirection.getRouteDirectionWrappers().get(0);
            prepareStopList();
        }
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.route_direction_stop_detail);

        // The same views are also assigned here with findViewById, right after setContentView.
        wrapperLayout = (RelativeLayout) findViewById(R.id.rlWrapper);
        warningLayout = (LinearLayout) findViewById(R.id.llWarning);
        mapWrapper = (FrameLayout) findViewById(R.id.flMapWrapper);
        actionBarLayout = (RelativeLayout) findViewById(R.id.rlActionBar);
        stopTimesList = (ListView) findViewById(android.R.id.list);
        titleText = (TextView) findViewById(android.R.id.text1);
        routeNumberView = (RouteNumberView) findViewById(R.id.txtvModalityNumber);
        directionText = (TextView) findViewById(android.R.id.text2);
        noTimesText = (TextView) findViewById(R.id.txtvNoTimes);
        loadingProgress = (ProgressBar) findViewById(R.id.pbLoading);
        smallLoadingProgress = (ProgressBar) findViewById(R.id.pbLoadingSmall);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_ab_up_compat);

        timesAdapter = new StopDepartureTimeAdapter();

        // Rows are clickable only when the config enables time details. Without the listener,
        // onItemClick is never reached.
        if (((TravelguideConfig) TravelguideConfig.getInstance()).isTimeDetailEnabled()) {
            stopTimesList.setOnItemClickListener(this);
        }
        stopTimesList.setDivider(null);
        stopTimesList.setDividerHeight(0);
        stopTimesList.setAdapter(timesAdapter);
        // The loading spinner serves as the empty view until loadStops finds this direction's
        // times. Then noTimesText takes its place.
        stopTimesList.setEmptyView(loadingProgress);

        Handler handler = new Handler();
        // Posting delays the map fragment's creation to a later message on the main looper, after
        // this method returns. The fragment is centred on stop if it is set by then, otherwise on
        // the factory's default location.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getSupportFragmentManager() != null) {
                    if (RouteDirectionStopDetailActivity.this.stop != null) {
                        mapFragment = TravelguideConfig.getMapFragmentFactory().createMapFragment(true, false, stop.getLatitude(),
                                stop.getLongitude());
                    } else {
                        mapFragment = TravelguideConfig.getMapFragmentFactory().createMapFragment(true, false,
                                TravelguideConfig.getMapFragmentFactory().getDefaultLocation().latitude,
                                TravelguideConfig.getMapFragmentFactory().getDefaultLocation().longitude);
                    }

                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.add(R.id.flMapWrapper, (Fragment) mapFragment);
                    ft.commit();
                    // When the map reports ready, it is configured and then redrawn. setupMap
                    // already ends with updateMap, so two updates run in a row.
                    mapFragment.setOnMapReadyListener(new MapFragment.MapReadyListener() {
                        @Override
                        public void onMapReady() {
                            RouteDirectionStopDetailActivity.this.setupMap();
                            RouteDirectionStopDetailActivity.this.updateMap();
                        }
                    });

                    // Retry a map update that was requested before the fragment existed
                    if (refreshPending) {
                        updateMap();
                    }
                }
            }
        });
    }

    @Override
    protected void refreshData() {
        // Cancelling the pending vehicle load keeps an older result from arriving after a newer
        // one.
        if (vehiclePositionsTask != null) {
            vehiclePositionsTask.cancel();
        }

        // Retries the wrapper load when the earlier one has not produced a wrapper yet.
        if (routeDirectionWrapper == null) {
            loadRouteDirectionWrapper();
        }
        vehiclePositionsTask = VehiclePositionsLoader.loadVehiclePositions((OrmApplication) getApplication(), syncManager,
                new Callback<List<VehiclePositionsWrapper>>() {
                    @Override
                    public void onResult(List<VehiclePositionsWrapper> model) {
                        if (model != null) {
                            VehiclePositionsWrapper wrapper = model.get(0);
                            // A vehicle with no coordinates but with a stop id takes the
                            // coordinates of that stop from the wrapper's stop list. If no stop
                            // matches, it keeps null coordinates. Every position gets its wrapper
                            // attached, whether or not it was changed.
                            for (final VehiclePosition pos : wrapper.getVehiclePositions()) {
                                if ((pos.getLongitude() == null
                                        || pos.getLatitude() == null) && pos.getStopId() != null) {
                                    final Stop s = CollectionUtils.find(wrapper.getStops(), new Predicate<Stop>() {
                                        @Override
                                        public boolean evaluate(Stop item) {
                                            return pos.getStopId().equals(item.getId());
                                        }
                                    });
                                    if (s != null) {
                                        pos.setLatitude(s.getLatitude());
                                        pos.setLongitude(s.getLongitude());
                                    }
                                }
                                pos.setWrapper(wrapper);
                            }

                            vehiclePositions = wrapper.getVehiclePositions();

                            updateMap();
                        }
                    }
                }, null, routeDirection.getRoute().getId(), routeDirection.getDirectionId());
        // Each refresh also reloads the stop's departure times and re-checks the notification
        // icon.
        loadStops();
        updateNotificationIcon();
    }

    /**
     * Decides whether a subscription exists for this stop, route and direction, and shows the on
     * or off bell to match. It only changes the icon once the menu exists.
     */
    private void updateNotificationIcon() {
        Subscription subscription = null;
        if (stop != null && optionsMenu != null && routeDirection != null) {
            // The list searched depends on whether a sticky AccountEvent carries an account. If it
            // does, the account's subscriptions are used, or an empty list when those are null. If
            // it does not, the app's local subscription manager is used.
            subscription = CollectionUtils.find((EventBus.getDefault().getStickyEvent(AccountEvent.class) != null
                    && EventBus.getDefault().getStickyEvent(AccountEvent.class).getAccount() != null ? EventBus.getDefault().getStickyEvent(AccountEvent.class)
                    .getAccount().getSubscriptions() != null ? EventBus.getDefault().getStickyEvent(AccountEvent.class).getAccount()
                    .getSubscriptions() : new ArrayList<Subscription>() : ((TravelguideApplication) getApplication()).getSubscriptionManager().getSubscriptions()),
                    new Predicate<Subscription>() {
                        @Override
                        public boolean evaluate(Subscription item) {
                            // The direction id is numeric here while the subscription stores it as
                            // a string. It is compared as text, so direction 1 matches "1".
                            return (stop.getId().equals(item.getStopId())
                                    && routeDirection.getRouteId().equals(item.getRouteId()) && String.valueOf(
                                    routeDirection.getDirectionId()).equals(item.getDirectionId()));
                        }
                    });
            if (subscription != null) {
                notificationEnabled = true;
            } else {
                notificationEnabled = false;
            }
        } else {
            notificationEnabled = false;
        }

        if (optionsMenu != null) {
            if (notificationEnabled) {
                optionsMenu.findItem(R.id.mnNotification).setIcon(R.drawable.ic_menu_notification);
            } else {
                optionsMenu.findItem(R.id.mnNotification).setIcon(R.drawable.ic_menu_notification_off);
            }
        }
    }

    /**
     * Loads the stop and looks through its route directions for one with the same direction id,
     * headsign and route id. If one is found, its non-expired times replace the adapter's list. If
     * none is found, the adapter is only notified and keeps its current times.
     */
    private void loadStops() {
        StopNameFormatter.loadStop((OrmApplication) getApplication(), syncManager, new Callback<List<StopWrapper>>() {
            @Override
            public void onResult(List<StopWrapper> model) {
                // A null view means the callback came in after the views were gone, so nothing is
                // touched.
                if (loadingProgress != null && stopTimesList != null) {
                    RouteDirection dirResult = CollectionUtils.find(model.get(0).getStop().getRouteDirections(),
                            new Predicate<RouteDirection>() {
                                @Override
                                public boolean evaluate(RouteDirection item) {
                                    return (routeDirection.getDirectionId() == item.getDirectionId()
                                            && routeDirection.getHeadsign().equals(item.getHeadsign()) && routeDirection
                                            .getRouteId().equals(item.getRouteId()));
                                }
                            });
                    if (dirResult != null) {
                        // A matching direction with no times gets an empty list, so the filter and
                        // the adapter still work. The empty view then switches to the "no times"
                        // text instead of the spinner.
                        if (dirResult.getDepartureTimes() == null) {
                            dirResult.setDepartureTimes(new ArrayList<DepartureTime>());
                        }
                        CollectionUtils.filterInverse(dirResult.getDepartureTimes(), new Predicate<DepartureTime>() {
                            @Override
                            public boolean evaluate(DepartureTime item) {
                                return DepartureTimeUtils.isExpired(item, 120000);
                            }
                        });

                        timesAdapter.setRouteDirection(routeDirection);
                        timesAdapter.setDepartureTimes(dirResult.getDepartureTimes());
                        loadingProgress.setVisibility(View.GONE);
                        stopTimesList.setEmptyView(noTimesText);
                    } else {
                        timesAdapter.notifyDataSetChanged();
                    }
                }
            }
        }, null, stop.getId(), true);
    }

    /**
     * Reads alerts from the sticky AlertsEvent, if any has been posted, and keeps only those for
     * this stop and direction. The warning bar is shown and made clickable only when at least one
     * alert matches.
     */
    private void showAlerts() {
        if (EventBus.getDefault().getStickyEvent(AlertsEvent.class) != null
                && EventBus.getDefault().getStickyEvent(AlertsEvent.class).getResponse() != null) {
            alerts = AlertUtils.getAlertsFor(stop, routeDirection, EventBus.getDefault().getStickyEvent(
                    AlertsEvent.class).getResponse().getAlerts());
            if (alerts != null && alerts.size() > 0) {
                warningLayout.setVisibility(View.VISIBLE);
                warningLayout.setOnClickListener(this);
                directionText.setTextColor(getResources().getColor(android.R.color.white));
            }
        }
    }

    /**
     * Returns true only after it has decoded the route, built the stop list and called updateMap
     * itself. It returns false when the shape is missing, the map fragment does not exist yet, or
     * a map fragment other than GoogleMapFragment adds no route directions. updateMap relies on
     * that result to avoid drawing twice.
     */
    private boolean prepareStopList() {
        if (routeDirectionWrapper != null && routeDirectionWrapper.getRouteDirection() != null
                && routeDirectionWrapper.getRouteDirection().getShape() != null) {

            // The shape is copied onto the route direction shown here, so later code can read it
            // from there.
            routeDirection.setShape(routeDirectionWrapper.getRouteDirection().getShape());
        } else {
            return false;
        }

        if (mapFragment != null) {
            // A GoogleMapFragment goes ahead without a check. Any other fragment must first accept
            // the route direction, shown by a non-empty result.
            if (mapFragment instanceof GoogleMapFragment
                    || mapFragment.addRouteDirections(Collections.singletonList(routeDirectionWrapper.getRouteDirection())).size() > 0) {
                routePoints = com.google.maps.android.PolyUtil.decode(routeDirectionWrapper
                        .getRouteDirection().getShape().getPolyline());

                final JSONArray stopIds = routeDirectionWrapper.getRouteDirection().getStopIds();
                List<Stop> stops = new ArrayList<Stop>();
                if (stopIds != null) {
                    // Stops are looked up one id at a time, so the list follows the route's order.
                    // For example, ids [A, B] with wrapper stops {B, A} give [A, B].
                    for (int i = 0; i < stopIds.length(); i++) {
                        final int index = i;
                        final Stop stop = CollectionUtils.find(routeDirectionWrapper.getStops(), new Predicate<Stop>() {
                            @Override
                            public boolean evaluate(Stop item) {
                                try {
                                    return stopIds.getString(index).equals(item.getId());
                                } catch (JSONException e) {
                                    // An unreadable id is logged and treated as no match, so its
                                    // entry becomes null.
                                    e.printStackTrace();
                                }
                                return false;
                            }
                        });
                        stops.add(stop);
                    }
                }
                stopsOnRoute = stops;

                // Must be set before calling updateMap, or updateMap would call prepareStopList
                // again.
                routeShapeReady = true;
                updateMap();

                return true;
            }
        }
        return false;
    }

    /**
     * Redraws the map from the current state. It runs only when the map fragment exists, reports
     * ready and the activity is not paused. Otherwise it sets refreshPending instead, and the map
     * setup in initViews checks that flag after creating the fragment.
     */
    private void updateMap() {
        if (mapFragment != null && mapFragment.isMapReady() && !paused) {
            // Once the shape is ready this goes straight to drawing. Otherwise prepareStopList
            // returns false when it cannot build the route yet, and the map is drawn without it.
            if (routeShapeReady || !prepareStopList()) { // If we get to prepareStopList with routeShapeReady == false it will call us when it's done.
                refreshPending = false;
                
                // Everything is cleared first, so the stop marker and the vehicles are added again
                // on each update.
                mapFragment.clear();
                // A GoogleMapFragment gets the route and stops again after every clear. Other
                // fragments get them once, when both the points and the stop list exist.
                if (mapFragment instanceof GoogleMapFragment
                        || (routePoints != null && stopsOnRoute != null && !routeDrawn && !(mapFragment instanceof GoogleMapFragment))) {
                    MapUtils.drawRoute(getApplicationContext(),
                            mapFragment, routePoints, true);
                    MapUtils.drawStops(getResources(), mapFragment, stopsOnRoute, false);
                    routeDrawn = true;
                }
                addStopMarker();

                vehicleRenderer.render(getApplicationContext(), mapFragment,
                        vehiclePositions, timesAdapter.getDepartureTimes());
            }
        } else {
            refreshPending = true;
        }
    }

    /**
     * Adds a single themed marker at the stop's position, or nothing when there is no stop.
     */
    private void addStopMarker() {
        if (stop != null) {
            LatLng stopLatLng = new LatLng(stop.getLatitude(), stop.getLongitude());

            mapFragment.addMarker(stopLatLng, R.drawable.ic_marker_stop_theme, null,
                    .5f, 1f, true);
        }
    }

    /**
     * Runs once, when the map first reports ready. It sets the camera, map gestures and listeners,
     * and registers the route direction before the first draw.
     */
    private void setupMap() {
        if (stop != null) {
            LatLng center = new LatLng(stop.getLatitude(), stop.getLongitude());
            // The camera is first set at zoom 12 and then, in zoomToStop, moved to zoom 15 at the
            // same point.
            mapFragment.moveCamera(center, 12);
        }

        mapFragment.setMyLocationEnabled(false);

        mapFragment.setScrollEnabled(true);

        zoomToStop();
        mapFragment.setExpandable(true, this);

        mapFragment.setMyLocationButtonListener(this);
        mapFragment.setMapTouchListener(this);
        // Registers the route direction given in the intent. prepareStopList later registers the
        // loaded one.
        mapFragment.addRouteDirections(Collections.singletonList(routeDirection));

        updateMap();
    }

    /**
     * Moves the camera to the stop at zoom 15 and then works out the expanded map height. It reads
     * stop without checking it for null.
     */
    private void zoomToStop() {
        if (mapFragment.isMapReady()) {
            LatLng stopLatLng = new LatLng(stop.getLatitude(), stop.getLongitude());

            mapFragment.moveCamera(stopLatLng, 15);

            // Compute the expanded map height after the current layout pass
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    computeMapHeight();
                }
            });
        }
    }

    /**
     * Keeps the menu so the notification icon can be updated later, then sets the icon at once
     * from the current subscriptions.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.route_direction_stop, menu);
        updateNotificationIcon();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.mnNotification) {
            // The dialog works on the current route direction and reports a save or delete back
            // through this activity's listener methods.
            NotificationSettingsDialog settingsDialog = new NotificationSettingsDialog();
            settingsDialog.setRouteDirection(routeDirection);
            settingsDialog.setListener(RouteDirectionStopDetailActivity.this);
            settingsDialog.show(getSupportFragmentManager(),
                    "NotificationSettingsDialog");

        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Zero means not yet computed. computeMapHeight fills it once and then keeps that value.
     */
    private int expandedMapHeight;
    /**
     * Tracks whether the map is expanded. The my-location button and the end of a map touch both
     * expand it only when this is false.
     */
    private boolean mapExpanded;

    @Override
    public void onMapExpandChanged(boolean expanded) {
        this.mapExpanded = expanded;

        computeMapHeight();

        if (expanded) {
            // The adapter's expanded flag is cleared now and set again only after the map
            // animation ends, in the callback below.
            timesAdapter.setMapExpanded(false);

            setMapExpanded(true);
        } else {
            setMapExpanded(false);
        }
    }

    /**
     * Expanding shrinks the action bar from double to single height, grows the map to
     * expandedMapHeight, scrolls the list to the top and disables it. Collapsing reverses the
     * action bar, sets the map back to map_view_height and enables the list again. All animations
     * share one duration.
     */
    private void setMapExpanded(boolean expanded) {
        if (expanded) {
            ViewAnimator.animateHeight(actionBarLayout, getResources().getDimensionPixelSize(
                    R.dimen.abc_action_bar_default_height_doubled),
                    getResources().getDimensionPixelSize(R.dimen.size_actionbar),
                    getResources().getInteger(R.integer.animation_map_expand));
            ViewAnimator.animateHeightWithCallback(mapWrapper, getResources().getInteger(
                    R.integer.animation_map_expand), mapWrapper.getMeasuredHeight(),
                    expandedMapHeight, new Runnable() {
                        @Override
                        public void run() {
                            timesAdapter.setMapExpanded(true);
                        }
                    });
            stopTimesList.scrollTo(0, 0);
            stopTimesList.setEnabled(false);
        } else {
            ViewAnimator.animateHeight(actionBarLayout, getResources().getDimensionPixelSize(
                    R.dimen.size_actionbar), getResources().getDimensionPixelSize(
                    R.dimen.abc_action_bar_default_height_doubled),
                    getResources().getInteger(R.integer.animation_map_expand));
            ViewAnimator.animateHeight(mapWrapper, mapWrapper.getMeasuredHeight(),
                    getResources().getDimensionPixelSize(R.dimen.map_view_height),
                    getResources().getInteger(R.integer.animation_map_expand));
            stopTimesList.setEnabled(true);
        }
    }

    /**
     * The expanded height is the wrapper height minus one action bar and one big list item, so a
     * single row stays visible below the map. For example, a 1000 px wrapper with a 112 px bar and
     * a 144 px item gives 744 px. It is computed only once, so it needs the wrapper to be laid out
     * first.
     */
    private void computeMapHeight() {
        if (expandedMapHeight == 0) {
            expandedMapHeight = wrapperLayout.getMeasuredHeight()
                    - getResources().getDimensionPixelSize(R.dimen.size_actionbar)
                    - getResources().getDimensionPixelSize(R.dimen.size_list_item_big);
        }
    }

    @Override
    public void onClick(View v) {
        // With exactly one alert, its detail opens at once. Otherwise a dialog lists them all.
        if (alerts.size() == 1) {
            Intent detailIntent = new Intent(RouteDirectionStopDetailActivity.this,
                    AlertDetailActivity.class);
            detailIntent.putExtra("extra_alert", alerts.iterator().next());
            startActivity(detailIntent);
        } else {
            final AlertListAdapter adapter = new AlertListAdapter();
            adapter.setAlerts(alerts);
            new android.support.v7.app.AlertDialog.Builder(RouteDirectionStopDetailActivity.this).setAdapter(adapter,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, final int which) {
                            // Alerts is a Collection without indexes, so the iterator is advanced
                            // to the tapped position. For which = 2, the first alert is taken, and
                            // then two more steps land on the third.
                            Iterator<Alert> it = alerts.iterator();

                            Alert alertClicked = it.next();

                            int i = which - 1;
                            while (i >= 0 && it.hasNext()) {
                                alertClicked = it.next();
                                i--;
                            }

                            Intent detailIntent = new Intent(RouteDirectionStopDetailActivity.this,
                                    AlertDetailActivity.class);
                            detailIntent.putExtra("extra_alert", alertClicked);
                            startActivity(detailIntent);
                        }
                    }).setTitle(R.string.title_choose_alert).create().show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling the timer and unregistering from the bus keeps refreshes and events from
        // reaching the activity while it is paused.
        refreshTimer.cancel();
        EventBus.getDefault().unregister(this);
        
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new timer is created on every resume, which matches the cancel in onPause.
        refreshTimer = new RefreshTimer(this, 15000); // 15s
        EventBus.getDefault().register(this);

        paused = false;
    }

    /**
     * EventBus delivers AccountEvent here only while the activity is registered, between onResume
     * and onPause. The icon is refreshed only when the event carries subscriptions.
     */
    public void onEvent(AccountEvent event) {
        if (event.getAccount() != null && event.getAccount().getSubscriptions() != null) {
            updateNotificationIcon();
        }
    }

    /**
     * Saves the subscription through the account when one is available,
     * otherwise stores it locally, and refreshes the notification state.
     */
    @Override
    public void onSubscriptionSaved(NotificationSettingsDialog dialog, final Subscription oldSubscription, final Subscription newSubscription) {
        // The account path starts a create or update task, chosen by whether there was an old
        // subscription. Its callback then updates the account's list.
        if (EventBus.getDefault().getStickyEvent(AccountEvent.class) != null
                && EventBus.getDefault().getStickyEvent(AccountEvent.class).getAccount() != null) {
            Callback<List<Subscription>> loadCompleteListener = new Callback<List<Subscription>>() {
                @Override
                public void onResult(List<Subscription> model) {
                    // Results are ignored unless a subscription task was started. The account's
                    // list swaps the old entry for the first returned subscription, and a change
                    // event is posted.
                    if (subscriptionLoadTask != null) {
                        if (EventBus.getDefault().getStickyEvent(AccountEvent.class).getAccount().getSubscriptions() != null
                                && model != null) {
                            EventBus.getDefault().getStickyEvent(AccountEvent.class).getAccount().getSubscriptions().remove(oldSubscription);
                            EventBus.getDefault().getStickyEvent(AccountEvent.class).getAccount().getSubscriptions().add(model.get(0));
                            EventBus.getDefault().post(new SubscriptionChangedEvent(
                                    model.get(0)));
                        }

                        // A null application is taken to mean the activity is gone, so the views
                        // are left alone.
                        if (getApplication() != null) {
                            updateNotificationIcon();
                            smallLoadingProgress.setVisibility(View.GONE);
                        }
                    }
                }
            };

            Callback<SyncError> errorListener = new Callback<SyncError>() {
                @Override
                public void onResult(SyncError model) {
                    if (getApplication() != null) {
                        smallLoadingProgress.setVisibility(View.GONE);
                    }
                }
            };
            // The small spinner is shown while the task runs. Both the success callback and the
            // error callback hide it again.
            smallLoadingProgress.setVisibility(View.VISIBLE);
            if (oldSubscription == null) {
                subscriptionLoadTask = SubscriptionLoader.createSubscription(
                        (OrmApplication) getApplication(), syncManager, loadCompleteListener,
                        errorListener, newSubscription, false);
            } else {
                subscriptionLoadTask = SubscriptionLoader.updateSubscription(
                        (OrmApplication) getApplication(), syncManager, loadCompleteListener,
                        errorListener, newSubscription, false);
            }
        } else {
            final TravelguideApplication app = ((TravelguideApplication) getApplication());
            // Without an account, the subscription is written through a Dao on a background
            // thread. For a new subscription, it is then added to the in-memory list once the
            // write finishes. An update adds nothing to that list.
            new BackgroundTask() {

                @Override
                public Object runInBackground() {
                    Dao<Subscription> subscriptionAccess = new Dao<Subscription>(RouteDirectionStopDetailActivity.this.getApplicationContext(),
                            Subscription.class);

                    if (oldSubscription == null) {
                        subscriptionAccess.insert(newSubscription);
                    } else {
                        subscriptionAccess.update(newSubscription);
                    }
                    return null;
                }

                @Override
                protected void onFinished(Object result) {
                    if (oldSubscription == null) {
                        app.getSubscriptionManager().getSubscriptions().add(
                                newSubscription);
                    }
                    EventBus.getDefault().post(new SubscriptionChangedEvent(newSubscription));

                    if (getApplication() != null) {
                        updateNotificationIcon();
                        smallLoadingProgress.setVisibility(View.GONE);
                    }
                }
            }.start();
            smallLoadingProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Deletes the subscription through the account when one is available,
     * otherwise removes it locally, and refreshes the notification state.
     */
    @Override
    public void onSubscriptionDeleted(NotificationSettingsDialog dialog, final Subscription subscription) {
        // The dialog is closed before the work starts, and only the small spinner shows progress.
        dialog.dismiss();

        smallLoadingProgress.setVisibility(View.VISIBLE);

        if (EventBus.getDefault().getStickyEvent(AccountEvent.class) != null
                && EventBus.getDefault().getStickyEvent(AccountEvent.class).getAccount() != null) {
            Callback<List<Subscription>> loadCompleteListener = new Callback<List<Subscription>>() {
                @Override
                public void onResult(List<Subscription> model) {
                    // After the server delete succeeds, the task is committed on a background
                    // thread. Only then is the subscription removed from the account's list and a
                    // change event posted with null.
                    new BackgroundTask() {
                        @Override
                        public Object runInBackground() {
                            subscriptionLoadTask.commit();
                            return null;
                        }

                        @Override
                        protected void onFinished(Object result) {
                            if (getApplicationContext() != null) {
                                EventBus.getDefault().getStickyEvent(AccountEvent.class).getAccount()
                                        .getSubscriptions().remove(subscription);
                                EventBus.getDefault().post(new SubscriptionChangedEvent(null));

                                updateNotificationIcon();
                                smallLoadingProgress.setVisibility(View.GONE);
                            }
                        }
                    }.start();
                }
            };

            Callback<SyncError> errorListener = new Callback<SyncError>() {
                @Override
                public void onResult(SyncError model) {
                    // The error dialog is shown only when the activity is not finishing, since it
                    // needs a live window.
                    if (!isFinishing()) {
                        smallLoadingProgress.setVisibility(View.GONE);
                        new android.support.v7.app.AlertDialog.Builder(RouteDirectionStopDetailActivity.this)
                                .setTitle(R.string.error_delete_subscription_title)
                                .setMessage(R.string.error_delete_subscription_message).create()
                                .show();
                    }
                }
            };

            subscriptionLoadTask = SubscriptionLoader
                    .deleteSubscription((OrmApplication) getApplication(), syncManager, loadCompleteListener, errorListener, subscription);
        } else {
            // Without an account, the delete goes through the local Dao. The subscription is then
            // taken out of the app manager's list, and a change event with null is posted.
            new BackgroundTask() {
                @Override
                public Object runInBackground() {
                    Dao<Subscription> subscriptionAccess = new Dao<Subscription>(
                            RouteDirectionStopDetailActivity.this.getApplicationContext(), Subscription.class);
                    subscriptionAccess.delete(subscription);

                    return null;
                }

                @Override
                protected void onFinished(Object result) {
                    ((TravelguideApplication) getApplication()).getSubscriptionManager().getSubscriptions()
                            .remove(subscription);
                    EventBus.getDefault().post(new SubscriptionChangedEvent(null));

                    if (getApplicationContext() != null) {
                        updateNotificationIcon();
                        smallLoadingProgress.setVisibility(View.GONE);
                    }
                }
            }.start();
        }
    }

    /**
     * Expands the map the first time the button is pressed. Returning false lets the map also run
     * its default my-location behaviour.
     */
    @Override
    public boolean onMyLocationButtonClick() {
        if (!mapExpanded) {
            mapExpanded = true;

            setMapExpanded(true);
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position comes from the adapter's current list, which loadStops may have replaced
        // since the list was drawn.
        DepartureTime time = timesAdapter.getDepartureTime(position);

        Intent intent = new Intent(RouteDirectionStopDetailActivity.this,
                RouteDirectionTimeDetailActivity.class);
        intent.putExtra("extra_timestamp", time.getTimestamp());
        intent.putExtra("extra_trip_id", time.getTripId());
        // Both the route direction and its own stop are passed on, along with this screen's stop,
        // so the next screen gets the same pair.
        intent.putExtra("extra_route_direction", routeDirection);
        intent.putExtra("extra_route_direction_stop", routeDirection.getStop());
        intent.putExtra("extra_stop", stop);
        startActivity(intent);
    }

    /**
     * Reaching the end of a touch on a collapsed map expands it the same way the my-location
     * button does.
     */
    @Override
    public void onMapTouchEnd() {
        if (!mapExpanded) {
            mapExpanded = true;

            setMapExpanded(true);
        }
    }
}
