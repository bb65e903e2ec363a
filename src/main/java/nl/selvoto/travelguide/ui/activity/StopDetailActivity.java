/*
 * Shows the detail screen for a transit stop or station: its route directions in a list, a map
 * with the stop marker, route shapes and live vehicle positions, an alert banner, and a star that
 * subscribes to the stop. initData reads the Stop or Station from the intent, initViews builds the
 * list and waits until the map wrapper is measured before adding the map fragment, and refreshData
 * loads the stop data and vehicle positions in parallel. Map drawing goes through updateMap, which
 * defers itself while the list scrolls or the camera moves and replays later through
 * pendingMapUpdate. Subscriptions use the sticky AccountEvent's account through SubscriptionLoader
 * when one is present, and otherwise a local Dao together with the application's subscription
 * manager.
 */
package nl.selvoto.travelguide.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import de.greenrobot.event.EventBus;
import me.nortavel.ormprovider.dao.Dao;
import me.nortavel.ormprovider.log.Logger;
import me.nortavel.ormsync.OrmApplication;
import me.nortavel.ormsync.listener.Callback;
import me.nortavel.ormsync.error.SyncError;
import me.nortavel.ormsync.sync.SyncManager;

import nl.selvoto.travelguide.R;
import nl.selvoto.travelguide.TravelguideApplication;
import nl.selvoto.travelguide.adapter.AlertListAdapter;
import nl.selvoto.travelguide.adapter.RouteDirectionAdapter;
import nl.selvoto.travelguide.data.TravelguideConfig;
import nl.selvoto.travelguide.event.AccountEvent;
import nl.selvoto.travelguide.event.AlertsEvent;
import nl.selvoto.travelguide.event.SubscriptionChangedEvent;
import nl.selvoto.travelguide.model.Alert;
import nl.selvoto.travelguide.model.RouteDirection;
import nl.selvoto.travelguide.model.Shape;
import nl.selvoto.travelguide.model.Station;
import nl.selvoto.travelguide.model.Stop;
import nl.selvoto.travelguide.model.Subscription;
import nl.selvoto.travelguide.model.VehiclePosition;
import nl.selvoto.travelguide.model.base.Place;
import nl.selvoto.travelguide.model.wrapper.StopWrapper;
import nl.selvoto.travelguide.model.wrapper.VehiclePositionsWrapper;
import nl.selvoto.travelguide.ui.fragment.MapFragment;
import nl.selvoto.travelguide.ui.renderer.VehiclePositionRenderer;
import nl.selvoto.travelguide.util.AlertUtils;
import nl.selvoto.travelguide.util.BackgroundTask;
import nl.selvoto.travelguide.util.DimensionUtils;
import nl.selvoto.travelguide.util.RefreshTimer;
import nl.selvoto.travelguide.util.StopNameFormatter;
import nl.selvoto.travelguide.util.SubscriptionLoader;
import nl.selvoto.travelguide.util.VehiclePositionsLoader;
import nl.selvoto.travelguide.util.ViewAnimator;
import nl.selvoto.travelguide.view.TouchTrackableFrameLayout;

import roboguice.inject.InjectView;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * One instance receives the list's scroll and click callbacks, the map's camera, expand and touch
 * callbacks, and clicks on the alert banner, so all of them share the fields below.
 */
public class StopDetailActivity extends BaseActivity
		implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, GoogleMap.OnCameraChangeListener, GoogleMap.OnMyLocationButtonClickListener,
		MapFragment.MapExpandListener, MapFragment.MapTouchListener, TouchTrackableFrameLayout.TouchListener
{
	private RouteDirectionAdapter routeDirectionAdapter;
	/**
	 * First wrapper from the most recent successful load; the deferred shape runnable reads its
	 * shapes, so it is replaced on every load.
	 */
	private StopWrapper stopWrapper;
	/**
	 * Together with scrollState, cameraMoving makes updateMap skip drawing and set
	 * pendingMapUpdate; setCameraMoving and onScrollStateChanged replay the update once both are
	 * idle.
	 */
	private boolean cameraMoving;
	private boolean pendingMapUpdate;
	/**
	 * Written on a background thread in drawShapes and read on the main thread in updateMap; both
	 * sides lock on this list itself.
	 */
	private ArrayList<List<LatLng>> shapePolylines = new ArrayList<>();
	/**
	 * A new timer is made on every resume and cancelled on pause.
	 */
	private RefreshTimer refreshTimer;

	@InjectView(android.R.id.text1) TextView alertText;
	@InjectView(tag = "rlWrapper") RelativeLayout mapWrapperLayout;
	@InjectView(tag = "flMapWrapper") FrameLayout mapFrame;
	@InjectView(android.R.id.list) StickyListHeadersListView stopList;
	@InjectView(tag = "txtvDownloadError") TextView downloadErrorView;
	@InjectView(tag = "txtvNoLines") TextView noLinesView;
	@InjectView(tag = "pbLoading") ProgressBar loadingProgress;
	@InjectView(tag = "pbLoadingVehicles") ProgressBar loadingVehiclesProgress;
	@InjectView(tag = "pbLoadingSmall") ProgressBar loadingSmallProgress;

	/**
	 * Starts idle so the map can draw before the list has ever scrolled.
	 */
	private int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

	/**
	 * Must be a Stop or a Station: every branch that isn't a Stop casts it to Station.
	 */
	protected Place viewModel;
	private Menu optionsMenu;
	/**
	 * Flipped at once by a star tap, but updateStarIcon recomputes it from the current
	 * subscription lists whenever it runs.
	 */
	private boolean subscribed;
	protected SyncManager syncManager;
	/**
	 * Holds what mapFragment.addRouteDirections returned in setupMap; it stays empty until the map
	 * is ready, and while empty no shapes are drawn.
	 */
	private List<RouteDirection> routeDirections = new ArrayList<>();
	private boolean shapesRequested;
	private boolean mapExpanded;
	/**
	 * Zero means not yet computed; getMapHeight fills it in once.
	 */
	private int mapHeight;
	private VehiclePositionRenderer vehicleRenderer;
	private List<VehiclePosition> vehiclePositions;
	private Collection<Alert> alerts;
	/**
	 * True while populateList's fade-in runs; the load callbacks delay their shape work by the
	 * animation duration while it is set.
	 */
	private boolean listAnimating;
	MapFragment mapFragment;
	/**
	 * Kept in a field so the listener can remove itself from inside onPreDraw.
	 */
	private ViewTreeObserver.OnPreDrawListener preDrawListener;

	@Override
	protected void initData()
	{
		vehicleRenderer = ((TravelguideConfig) TravelguideConfig.getInstance()).getVehiclePositionRenderer();
		syncManager = new SyncManager(((TravelguideApplication) getApplication()));
		viewModel = getIntent().getParcelableExtra("extra_stop_view_model");

		// finish does not stop the rest of the lifecycle, so the methods below check viewModel for
		// null before using it.
		if (viewModel == null)
			finish();
		else
			updateAlertText();
	}

	/**
	 * Fills the adapter with the model's sorted route directions and plays a fade-in only on the
	 * first fill, while the adapter is still empty.
	 */
	private void populateList()
	{
		List<RouteDirection> dirs = viewModel.getRouteDirections();

		if (dirs != null)
		{
			if (routeDirectionAdapter.getCount() == 0)
			{
				listAnimating = true;

				// The list starts half a big item height lower; for example, a 72px item starts it
				// 36px down before it slides to 0.
				stopList.setTranslationY(getResources().getDimensionPixelSize(R.dimen.size_list_item_big) / 2);
				stopList.setAlpha(0);
				stopList.animate()
						.alpha(1)
						.translationY(0)
						.setInterpolator(new DecelerateInterpolator())
						.setDuration(getResources().getInteger(R.integer.animation_list_in))
						.setListener(new AnimatorListenerAdapter()
						{
							@Override
							public void onAnimationEnd(Animator animation)
							{
								listAnimating = false;
							}
						}).start();
			}

			// Sorts the model's own list in place, so RouteDirection must be Comparable and the
			// model keeps the sorted order.
			Collections.sort(dirs);

			routeDirectionAdapter.setRouteDirections(dirs);

			// A non-null but empty list still shows the spinner; the load callbacks swap in the
			// no-lines or error view later.
			stopList.setEmptyView(loadingProgress);
		} else
		{
			stopList.setEmptyView(noLinesView);
		}
	}

	@Override
	protected void initViews()
	{
		// Window features must be requested before setContentView, or Android throws.
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.stop_detail);

		alertText = (TextView) findViewById(android.R.id.text1);
		mapWrapperLayout = (RelativeLayout) findViewById(R.id.rlWrapper);
		mapFrame = (FrameLayout) findViewById(R.id.flMapWrapper);
		stopList = (StickyListHeadersListView) findViewById(android.R.id.list);
		downloadErrorView = (TextView) findViewById(R.id.txtvDownloadError);
		noLinesView = (TextView) findViewById(R.id.txtvNoLines);
		loadingProgress = (ProgressBar) findViewById(R.id.pbLoading);
		loadingSmallProgress = (ProgressBar) findViewById(R.id.pbLoadingSmall);
		loadingVehiclesProgress = (ProgressBar) findViewById(R.id.pbLoadingVehicles);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_ab_up_compat);

		routeDirectionAdapter = new RouteDirectionAdapter();
		stopList.setDivider(null);
		stopList.setDividerHeight(0);
		stopList.setAdapter(routeDirectionAdapter);
		// Row clicks open RouteDirectionStopDetailActivity; scroll states feed updateMap's
		// deferral.
		stopList.setOnItemClickListener(this);
		stopList.setOnScrollListener(this);

		// Add the map fragment only once the wrapper layout has been measured

		preDrawListener = new ViewTreeObserver.OnPreDrawListener()
		{

			@Override
			public boolean onPreDraw()
			{
				// Once the application context is gone, the listener only removes itself.
				if (getApplicationContext() == null)
				{
					mapWrapperLayout.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
				} else
				{
					// Until the wrapper has a height and a model exists, nothing is added and the
					// check repeats on the next pre-draw.
					if (mapWrapperLayout.getMeasuredHeight() > 0 && viewModel != null)
					{
						if (getSupportFragmentManager() != null)
						{
							mapFragment = TravelguideConfig.getMapFragmentFactory()
									.createMapFragment(true, false, viewModel.getLatitude(), viewModel.getLongitude());
							// Touch events reach onMapTouchEnd through this listener; setupMap
							// registers the rest once the map is ready.
							mapFragment.setTouchListener(StopDetailActivity.this);
							FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
							trans.add(R.id.flMapWrapper, (Fragment) mapFragment);
							trans.commit();

							// Set up map after it is initialized and ready
							mapFragment.setOnMapReadyListener(new MapFragment.MapReadyListener()
							{
								@Override
								public void onMapReady()
								{
									setupMap();
								}
							});
						}

						// Removed only after a fragment was made, so exactly one map fragment is
						// added per listener.
						mapWrapperLayout.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
					}
				}

				// Returning true lets the current frame draw.
				return true;
			}
		};

		mapWrapperLayout.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
	}

	@Override
	protected void refreshData()
	{
		// Redraws the rows from the adapter's current data before any new load returns.
		routeDirectionAdapter.notifyDataSetChanged();

		if (viewModel != null)
		{
			setTitle(StopNameFormatter.format(viewModel.getName()));

			downloadErrorView.setVisibility(View.GONE);
			noLinesView.setVisibility(View.GONE);

			// Shows the spinner as the empty view while both loads run.
			stopList.setEmptyView(loadingProgress);

			// Captured per refresh: shapes are requested only until a load has drawn them and set
			// shapesRequested, so later refreshes from the timer fetch stops and vehicles without
			// shapes.
			final boolean fetchShapes = !shapesRequested;

			if (viewModel instanceof Stop)
			{
				final Stop stopModel = (Stop) viewModel;

				StopNameFormatter
						.loadStop((OrmApplication) getApplication(), syncManager, new Callback<List<StopWrapper>>()
						{
							@Override
							public void onResult(List<StopWrapper> stopWrappers)
							{
								// Only the first wrapper is used, so the callback relies on a
								// non-empty result list.
								stopWrapper = stopWrappers.get(0);
								viewModel = stopWrapper.getStop();

								// The stop's route directions are replaced by those of all its
								// child stops; for example, children with 2 and 3 directions give
								// the stop 5.
								if (stopWrapper.getStops() != null && stopWrapper.getStops().size() > 0)
								{
									List<RouteDirection> dirs = new ArrayList<>();

									for (Stop stop : stopWrapper.getStops())
									{
										dirs.addAll(stop.getRouteDirections());
									}

									((Stop) viewModel).setRouteDirections(dirs);
								}

								// The model keeps a one-element list holding the newest wrapper.
								List<StopWrapper> viewModelWrappers = new ArrayList<>();
								viewModelWrappers.add(stopWrapper);
								((Stop) viewModel).setStopWrappers(viewModelWrappers);

								// Runs after the model update so the list shows the merged
								// directions.
								populateList();

								Runnable r = new Runnable()
								{
									@Override
									public void run()
									{
										if (fetchShapes)
										{
											// routeDirections is filled only in setupMap once the
											// map is ready. While it is empty, shapes are neither
											// assigned nor drawn, and the next refresh asks for
											// them again.
											if (!hasNoRouteDirections())
											{
												shapesRequested = true;
												List<Shape> shapes = stopWrapper.getShapes();

												VehiclePositionsLoader
														.assignShapes(mapFragment, shapes, stopWrapper, routeDirections);

												drawShapes(stopWrapper.getShapes());
											}
										}
									}
								};

								// With the list still fading in, shape assignment and drawing wait
								// for the animation's duration before they start.
								if (listAnimating)
								{
									new Handler().postDelayed(r, getResources()
											.getInteger(R.integer.animation_list_in));
								} else
								{
									r.run();
								}

								// On success an empty adapter now shows the no-lines view instead
								// of the spinner.
								loadingProgress.setVisibility(View.GONE);
								downloadErrorView.setVisibility(View.GONE);
								stopList.setEmptyView(noLinesView);
							}
						}, new Callback<SyncError>()
						{
							@Override
							public void onResult(SyncError error)
							{
								// On failure the error text becomes the empty view and the
								// no-lines text is hidden.
								loadingProgress.setVisibility(View.GONE);
								noLinesView.setVisibility(View.GONE);
								stopList.setEmptyView(downloadErrorView);
							}
						}, stopModel.getId(), fetchShapes);
			} else
			{
				// A station gets its child stops set instead of merged directions; populateList
				// then reads the station's own getRouteDirections.
				final Station stationModel = (Station) viewModel;

				StopNameFormatter
						.loadStop((OrmApplication) getApplication(), syncManager, new Callback<List<StopWrapper>>()
						{
							@Override
							public void onResult(List<StopWrapper> stopWrappers)
							{
								stopWrapper = stopWrappers.get(0);

								// A null stop list leaves the station's previous stops in place.
								if (stopWrapper.getStops() != null)
								{
									((Station) viewModel).setStops(stopWrapper.getStops());
								}

								populateList();

								Runnable r = new Runnable()
								{
									@Override
									public void run()
									{
										if (fetchShapes)
										{
											if (!hasNoRouteDirections())
											{
												shapesRequested = true;
												List<Shape> shapes = stopWrapper.getShapes();

												VehiclePositionsLoader
														.assignShapes(mapFragment, shapes, stopWrapper, routeDirections);

												drawShapes(shapes);
											}
										}
									}
								};

								if (listAnimating)
								{
									new Handler().postDelayed(r, getResources()
											.getInteger(R.integer.animation_list_in));
								} else
								{
									r.run();
								}

								loadingProgress.setVisibility(View.GONE);
								downloadErrorView.setVisibility(View.GONE);
								stopList.setEmptyView(noLinesView);
							}
						}, new Callback<SyncError>()
						{
							@Override
							public void onResult(SyncError error)
							{
								loadingProgress.setVisibility(View.GONE);
								noLinesView.setVisibility(View.GONE);
								stopList.setEmptyView(downloadErrorView);
							}
						}, stationModel.getId(), fetchShapes);

			}

			// Vehicle positions load in parallel with the stop load, and either one may finish
			// first; each ends with its own updateMap call.
			loadingVehiclesProgress.setVisibility(View.VISIBLE);

			VehiclePositionsLoader.loadVehiclePositions((OrmApplication) getApplication(), syncManager,
					new Callback<List<VehiclePositionsWrapper>>()
					{
						@Override
						public void onResult(List<VehiclePositionsWrapper> vehiclePositionsWrappers)
						{
							// Skips all work once the application context is gone.
							if (getApplicationContext() != null)
							{

								VehiclePositionsWrapper wrapper = vehiclePositionsWrappers.get(0);

								// Every position gets a reference back to its wrapper before it is
								// rendered.
								for (VehiclePosition position : wrapper.getVehiclePositions())
									position.setWrapper(wrapper);
								Logger.log("Doing Http GET on http://api.example/timemachine/v1/vehicle_positions/stop completed");
								vehiclePositions = wrapper.getVehiclePositions();
								updateMap();
								loadingVehiclesProgress.setVisibility(View.GONE);
							}
						}
					}, new Callback<SyncError>()
					{
						@Override
						public void onResult(SyncError error)
						{
							Logger.log("Doing Http GET on http://api.example/timemachine/v1/vehicle_positions/stop failed");

							loadingVehiclesProgress.setVisibility(View.GONE);
						}
					},
					viewModel instanceof Stop ? ((Stop) viewModel).getId() : ((Station) viewModel).getId());
		}

		// Runs even without a model, and then clears the star state.
		updateStarIcon();
	}

	private boolean hasNoRouteDirections()
	{
		return routeDirections.size() == 0;
	}

	/**
	 * Decodes each shape's encoded polyline into LatLng points off the main thread, replacing all
	 * earlier polylines, then redraws the map; a null list changes nothing.
	 */
	private void drawShapes(final List<Shape> shapes)
	{
		if (shapes != null)
		{
			new BackgroundTask()
			{
				@Override
				public Object runInBackground()
				{
					synchronized (shapePolylines)
					{
						shapePolylines.clear();

						for (Shape shape : shapes)
						{
							shapePolylines.add(PolyUtil.decode(shape.getPolyline()));
						}
					}

					return null;
				}

				@Override
				protected void onFinished(Object result)
				{
					updateMap();
				}
			}.start();
		}
	}

	/**
	 * Redraws the whole map from state: shapes, the stop marker and vehicles, in that order, after
	 * clearing it.
	 */
	private void updateMap()
	{
		if (scrollState == SCROLL_STATE_IDLE && !cameraMoving && mapFragment != null && mapFragment.isMapReady())
		{
			// Clearing first means every call must redraw everything, which is why all three
			// layers follow.
			mapFragment.clear();

			// This size check happens outside the lock; only the drawing holds it.
			if (shapePolylines.size() > 0)
			{
				synchronized (shapePolylines)
				{
					mapFragment.drawPolylines(shapePolylines, false);
				}
			}

			if (viewModel != null)
			{
				LatLng stopLoc = new LatLng(viewModel.getLatitude(), viewModel.getLongitude());

				com.google.android.gms.maps.model.Marker marker = mapFragment
						.addMarker(stopLoc, R.drawable.ic_marker_stop_theme, null, 0.5f, 1f, true);

				// The stop's info window opens on every redraw.
				if (marker != null)
					marker.showInfoWindow();
			}

			if (vehiclePositions != null)
			{
				vehicleRenderer.render(getApplicationContext(), mapFragment, vehiclePositions, null);
			}

			// Any deferred update is now done.
			pendingMapUpdate = false;
		} else
		{
			// A missing or not-ready map sets no pending flag; setupMap calls updateMap itself
			// once the map is ready.
			if (scrollState != SCROLL_STATE_IDLE || cameraMoving)
				pendingMapUpdate = true;
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Unregistering here pairs with registering in onResume, so events reach the activity only
		// while it is resumed.
		EventBus.getDefault().unregister(this);

		refreshTimer.cancel();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		EventBus.getDefault().register(this);

		// Interval of 15000 ms, 15 seconds.
		refreshTimer = new RefreshTimer(this, 15000);
	}

		@SuppressWarnings("UnusedDeclaration")
		public void onEvent(AccountEvent event)
		{
			// Events whose account or subscription list is null are ignored; all others reload
			// everything, star state included.
			if (event.getAccount() == null || event.getAccount().getSubscriptions() == null) return;

			refreshData();
		}


	/**
	 * Collects the alerts for the stop, or the union across a station's child stops, from the
	 * sticky AlertsEvent, then shows them in the banner.
	 */
	private void updateAlertText()
	{
		// Alerts are computed only after the sticky alerts event has been posted.
		// Before that, alerts stays null, which is why later users of it check for null.
		if (EventBus.getDefault().getStickyEvent(AlertsEvent.class) == null
				|| EventBus.getDefault().getStickyEvent(AlertsEvent.class).getResponse() == null)
			return;

		if (viewModel instanceof Stop)
			alerts = AlertUtils
					.getAlertsForStop((Stop) viewModel,
							EventBus.getDefault().getStickyEvent(AlertsEvent.class).getResponse().getAlerts());
		else
		{
			Station station = (Station) viewModel;
			alerts = new ArrayList<>();

			for (Stop stop : station.getStops())
			{
				if (EventBus.getDefault().getStickyEvent(AlertsEvent.class).getResponse() != null)
					for (Alert alert : AlertUtils.getAlertsForStop(stop,
							EventBus.getDefault().getStickyEvent(AlertsEvent.class).getResponse().getAlerts()))
					{
						// Duplicates are dropped with contains, so equal alerts shared by several
						// child stops appear once.
						if (!alerts.contains(alert))
							alerts.add(alert);
					}
			}
		}

		// The banner is only ever shown here; an empty result leaves its visibility as it was.
		if (alerts != null && alerts.size() > 0)
		{
			alertText.setVisibility(View.VISIBLE);
			alertText.setOnClickListener(this);

			// Centers a 40dp icon in a big-item-wide slot. For example, 72px minus 40px gives
			// padding 16; for a difference of 17, padding is 8 and the left padding gets the odd
			// pixel, making 9.
			int padding = (getResources().getDimensionPixelSize(R.dimen.size_list_item_big) - DimensionUtils
					.dpToPx(40, getResources())) / 2;

			alertText.setCompoundDrawablePadding(padding);
			alertText.setPadding(padding +
							(getResources().getDimensionPixelSize(R.dimen.size_list_item_big) -
									DimensionUtils.dpToPx(40, getResources())) % 2, 0, 0, 0);

			alertText.setText(AlertUtils.getAlertsText(getResources(), alerts));
			alertText.setContentDescription(getString(R.string.warning_content_description));
		}
	}

	/**
	 * Runs once the map is ready; it needs a model and a ready fragment, and otherwise does
	 * nothing.
	 */
	private void setupMap()
	{
		if (viewModel != null && mapFragment != null && mapFragment.isMapReady())
		{
			mapFragment.setExpandable(true, this);
			mapFragment.setZoomControlsEnabled(false);
			mapFragment.setMyLocationEnabled(true);

			// Also schedules a map height check on the next pass of the main loop.
			moveCameraToStop();

			mapFragment.setOnCameraChangeListener(this);
			mapFragment.setMyLocationButtonListener(this);
			mapFragment.setMapTouchListener(this);

			// Recalculate the map height once layout has settled
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					getMapHeight();
				}
			}, 100);

			List<RouteDirection> dirs = viewModel.getRouteDirections();

			if (dirs != null)
			{
				// After this, refreshData's deferred runnables can assign and draw shapes.
				routeDirections = mapFragment.addRouteDirections(dirs);
			}

			updateMap();
		}
	}

	private void moveCameraToStop()
	{
		LatLng stopLoc = new LatLng(viewModel.getLatitude(), viewModel.getLongitude());

		// Zoom level 15 on the stop.
		mapFragment.moveCamera(stopLoc, 15);

		new Handler().post(new Runnable()
		{
			@Override
			public void run()
			{
				getMapHeight();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// updateStarIcon does nothing to the menu until this reference is set.
		optionsMenu = menu;

		getMenuInflater().inflate(R.menu.stop, menu);

		updateStarIcon();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			finish();
		} else if (item.getItemId() == R.id.mnStar)
		{
			// The flag flips right away and the branches below act on its new value.
			subscribed = !subscribed;

			if (subscribed)
			{
				final Subscription s = new Subscription();

				if (viewModel instanceof Stop)
					s.setStopId(((Stop) viewModel).getId());
				else
					s.setStopId(((Station) viewModel).getId());

				// A sticky event with an account means a server-backed subscription; without one
				// the subscription is stored only in the local database.
				if (EventBus.getDefault().getStickyEvent(AccountEvent.class) != null &&
						EventBus.getDefault().getStickyEvent(AccountEvent.class).getAccount() != null)
				{
					loadingSmallProgress.setVisibility(View.VISIBLE);

					SubscriptionLoader.createSubscription((OrmApplication) getApplication(), syncManager,
							new Callback<List<Subscription>>()
							{
								@Override
								public void onResult(List<Subscription> subscriptions)
								{
									if (optionsMenu != null)
										optionsMenu.findItem(R.id.mnStar).setEnabled(true);

									// The account's list is created on first use so the new
									// subscription can be added.
									if (EventBus.getDefault().getStickyEvent(AccountEvent.class).getAccount()
											.getSubscriptions() == null)
										EventBus.getDefault().getStickyEvent(AccountEvent.class).getAccount()
												.setSubscriptions(new ArrayList<Subscription>());

									// Only the first subscription returned is added to the
									// account.
									EventBus.getDefault().getStickyEvent(AccountEvent.class).getAccount()
											.getSubscriptions().add(subscriptions.get(0));
									updateStarIcon();

									loadingSmallProgress.setVisibility(View.GONE);
								}
							}, new Callback<SyncError>()
							{
								@Override
								public void onResult(SyncError error)
								{
									updateStarIcon();
									if (optionsMenu != null)
										optionsMenu.findItem(R.id.mnStar).setEnabled(true);

									loadingSmallProgress.setVisibility(View.GONE);
								}
							}, s, false);
				} else
				{
					loadingSmallProgress.setVisibility(View.VISIBLE);

					final TravelguideApplication travelguideApp = (TravelguideApplication) getApplication();

					new BackgroundTask()
					{
						@Override
						public Object runInBackground()
						{
							Dao dao = new Dao(
									getApplicationContext(), Subscription.class);

							// Inserts only if no stop-level row with a null route id exists, so a
							// repeated subscribe doesn't create duplicate rows.
							if (dao.query("mStopId = ? AND mRouteId = ?", s.getStopId(), null)
									.getFirst() == null)
							{
								dao.insert(s);
								return s;
							}

							return null;
						}

						@Override
						protected void onFinished(Object result)
						{
							if (optionsMenu != null)
								optionsMenu.findItem(R.id.mnStar).setEnabled(true);

							if (result != null)
							{
								// The in-memory manager list and the event follow the insert only
								// when it happened; otherwise subscribed is reset.
								travelguideApp.getSubscriptionManager().getSubscriptions().add(s);
								EventBus.getDefault()
										.post(new SubscriptionChangedEvent(s));
							} else
							{
								subscribed = false;
							}

							// The icon and spinner are updated only while the application is still
							// there.
							if (getApplication() != null)
							{
								updateStarIcon();
								loadingSmallProgress.setVisibility(View.GONE);
							}
						}
					}.start();
				}
			} else
			{
				final String id;

				if (viewModel instanceof Stop)
					id = ((Stop) viewModel).getId();
				else
					id = ((Station) viewModel).getId();

				if (EventBus.getDefault().getStickyEvent(AccountEvent.class) != null &&
						EventBus.getDefault().getStickyEvent(AccountEvent.class).getAccount() != null)
				{
					loadingSmallProgress.setVisibility(View.VISIBLE);

					// Looks for the account's stop-level subscription: matching stop id and no
					// route id.
					final Subscription s = CollectionUtils.find(
							EventBus.getDefault().getStickyEvent(AccountEvent.class).getAccount().getSubscriptions(),
							new Predicate<Subscription>()
							{
								@Override
								public boolean evaluate(Subscription subscription)
								{
									return subscription.getRouteId() == null && subscription.getStopId() != null
											&& subscription.getStopId().equals(id);
								}
							});

					// Nothing matched on the account, so the star is reset and the method ends
					// here without a request.
					if (s == null)
					{
						subscribed = false;
						updateStarIcon();
						optionsMenu.findItem(R.id.mnStar).setEnabled(true);
						loadingSmallProgress.setVisibility(View.GONE);
						return true;
					} else
					{
						SubscriptionLoader.deleteSubscription((OrmApplication) getApplication(), syncManager,
								new Callback<List<Subscription>>()
								{
									@Override
									public void onResult(List<Subscription> subscriptions)
									{
										// The sticky account's list loses the subscription only
										// after the server delete succeeds.
										EventBus.getDefault().getStickyEvent(AccountEvent.class).getAccount()
												.getSubscriptions().remove(s);
										updateStarIcon();
										optionsMenu.findItem(R.id.mnStar).setEnabled(true);
										loadingSmallProgress.setVisibility(View.GONE);
									}
								}, new Callback<SyncError>()
								{
									@Override
									public void onResult(SyncError error)
									{
										updateStarIcon();
										optionsMenu.findItem(R.id.mnStar).setEnabled(true);
										loadingSmallProgress.setVisibility(View.GONE);
									}
								}, s);
					}
				} else
				{
					new BackgroundTask()
					{
						@Override
						public Object runInBackground()
						{
							Dao dao = new Dao<Subscription>(
									getApplicationContext(), Subscription.class);

							if (((TravelguideApplication) getApplication()).getSubscriptionManager().getSubscriptions()
									.size() > 0)
							{
								// Finds the matching stop-level subscription in the in-memory list
								// so it goes away along with the database rows.
								final Subscription s = CollectionUtils.find(((TravelguideApplication) getApplication())
												.getSubscriptionManager().getSubscriptions(),
										new Predicate<Subscription>()
										{
											@Override
											public boolean evaluate(Subscription subscription)
											{
												return subscription.getStopId().equals(id)
														&& subscription.getRouteId() == null;
											}
										});

								if (getApplication() != null && s != null)
								{
									((TravelguideApplication) getApplication()).getSubscriptionManager()
											.getSubscriptions().remove(s);
								}
							}

							// All local rows for this stop with a null route id are deleted,
							// whether or not a match was found in memory.
							dao.delete("mStopId = ? AND mRouteId = ?", id, null);

							return null;
						}

						@Override
						protected void onFinished(Object result)
						{
							if (optionsMenu != null)
								optionsMenu.findItem(R.id.mnStar).setEnabled(true);

							if (getApplication() != null)
							{
								// Posts a change event with no subscription to say one was
								// removed.
								EventBus.getDefault().post(new SubscriptionChangedEvent(null));
							}

							updateStarIcon();
							loadingSmallProgress.setVisibility(View.GONE);
						}
					}.start();

					loadingSmallProgress.setVisibility(View.VISIBLE);
				}
			}

			// Recomputes from lists the requests have not yet changed, so the icon shows the
			// earlier state until a callback calls updateStarIcon again.
			updateStarIcon();

			// The star stays disabled until a callback enables it again, so a second tap can't
			// start another request while one is pending.
			optionsMenu.findItem(R.id.mnStar).setEnabled(false);
		} else
		{
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Sets subscribed from whether a stop-level subscription for this id exists, and swaps the
	 * star icon to match.
	 */
	private void updateStarIcon()
	{
		if (viewModel != null && optionsMenu != null)
		{
			List<Subscription> subs;

			// With no account, the application's subscription manager is the source; with an
			// account, its list is used, or an empty list if it has none.
			if (EventBus.getDefault().getStickyEvent(AccountEvent.class) == null ||
					EventBus.getDefault().getStickyEvent(AccountEvent.class).getAccount() == null)
			{
				subs = ((TravelguideApplication) getApplication()).getSubscriptionManager().getSubscriptions();
			} else
			{
				if (EventBus.getDefault().getStickyEvent(AccountEvent.class).getAccount().getSubscriptions() != null)
					subs = EventBus.getDefault().getStickyEvent(AccountEvent.class).getAccount().getSubscriptions();
				else
					subs = new ArrayList<>();
			}

			final String id;

			if (viewModel instanceof Stop)
				id = ((Stop) viewModel).getId();
			else
				id = ((Station) viewModel).getId();

			subscribed = CollectionUtils.find(subs,
					new Predicate<Subscription>()
					{
						@Override
						public boolean evaluate(Subscription subscription)
						{
							// A subscription that has a route id is for one route at this stop and
							// does not count here.
							return id.equals(
									subscription.getStopId()) && subscription.getRouteId() == null;
						}
					}) != null;
		} else
		{
			subscribed = false;
		}

		if (optionsMenu != null)
		{
			if (subscribed)
			{
				optionsMenu.findItem(R.id.mnStar).setIcon(R.drawable.ic_star);
			} else
			{
				optionsMenu.findItem(R.id.mnStar).setIcon(R.drawable.ic_star_off);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Intent intent = new Intent(getApplicationContext(), RouteDirectionStopDetailActivity.class);

		// The detail screen gets the stop or station, the tapped route direction, and that
		// direction's stop entry.
		intent.putExtra("extra_stop", viewModel);
		intent.putExtra("extra_route_direction", routeDirectionAdapter.getRouteDirection(position));
		intent.putExtra("extra_route_direction_stop",
				routeDirectionAdapter.getRouteDirection(position).getRouteDirectionStop());
		startActivity(intent);
	}

	@Override
	public void onMapExpandChanged(boolean expanded)
	{
		this.mapExpanded = expanded;

		// Makes sure mapHeight is set before the expand animation uses it.
		getMapHeight();

		if (expanded)
		{
			animateMapHeight(true);
		} else
			animateMapHeight(false);
	}

	/**
	 * Expanding grows the map to mapHeight and shrinks the alert banner to 0; collapsing returns
	 * them to map_view_height and the action bar height. The banner is animated only when alerts
	 * exist.
	 */
	private void animateMapHeight(boolean expand)
	{
		if (expand)
		{
			ViewAnimator.animateHeight(mapFrame,
					mapFrame.getMeasuredHeight(), mapHeight,
					getResources().getInteger(R.integer.animation_map_expand));

			if (alerts != null && alerts.size() > 0)
			{
				ViewAnimator.animateHeight(alertText,
						alertText.getMeasuredHeight(),
						0,
						getResources().getInteger(R.integer.animation_map_expand));
			}
		} else
		{
			ViewAnimator.animateHeight(mapFrame,
					mapFrame.getMeasuredHeight(),
					getResources().getDimensionPixelSize(R.dimen.map_view_height),
					getResources().getInteger(R.integer.animation_map_expand));

			if (alerts != null && alerts.size() > 0)
			{
				ViewAnimator.animateHeight(alertText,
						alertText.getMeasuredHeight(),
						getResources().getDimensionPixelSize(R.dimen.size_actionbar),
						getResources().getInteger(R.integer.animation_map_expand));
			}
		}
	}

	/**
	 * Leaves room below the map for three big list rows; for example, a 1000px wrapper with 72px
	 * rows gives 1000 - 216 = 784. The value is computed only while it is still zero.
	 */
	private int getMapHeight()
	{
		if (mapHeight == 0)
		{
			mapHeight = mapWrapperLayout.getMeasuredHeight() - getResources()
					.getDimensionPixelSize(R.dimen.size_list_item_big) * 3;
		}

		return mapHeight;
	}

	/**
	 * Registered only on the alert banner, which updateAlertText sets up only when alerts exist.
	 */
	@Override
	public void onClick(View v)
	{
		// One alert opens its detail screen directly; more alerts open a dialog to choose from.
		if (alerts.size() == 1)
		{
			Intent i = new Intent(this, AlertDetailActivity.class);
			i.putExtra("extra_alert", alerts.iterator().next());
			startActivity(i);
		} else
		{
			final AlertListAdapter adapter = new AlertListAdapter();
			adapter.setAlerts(alerts);

			new AlertDialog.Builder(this)
					.setAdapter(adapter, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int position)
						{
							Intent i = new Intent(StopDetailActivity.this,
									AlertDetailActivity.class);
							i.putExtra("extra_alert", adapter.getItem(position));
							startActivity(i);
						}
					}).setTitle(R.string.title_choose_alert).create().show();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView absListView, int scrollState)
	{
		this.scrollState = scrollState;

		// Replays an update that was deferred while the list was moving.
		if (this.scrollState == SCROLL_STATE_IDLE && pendingMapUpdate)
			updateMap();
	}

	@Override
	public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
						 int totalItemCount)
	{
	}

	/**
	 * Left empty; camera motion reaches this class through setCameraMoving instead.
	 */
	@Override
	public void onCameraChange(CameraPosition cameraPosition)
	{

	}

	@Override
	public void setCameraMoving(boolean moving)
	{
		this.cameraMoving = moving;

		// Replays a deferred update once the camera stops.
		if (!cameraMoving && pendingMapUpdate)
			updateMap();
	}

	@Override
	public boolean onMyLocationButtonClick()
	{
		// Expands the map before the location button acts, leaving the stored mapHeight as it is.
		if (!mapExpanded)
		{
			mapExpanded = true;
			animateMapHeight(true);
		}

		// Returning false lets the Google Maps default for the button, moving the camera to the
		// user's location, go ahead.
		return false;
	}

	@Override
	public void onMapTouchEnd()
	{
		// Ending a touch on a collapsed map expands it, as the location button does.
		if (!mapExpanded)
		{
			mapExpanded = true;
			animateMapHeight(true);
		}
	}
}
