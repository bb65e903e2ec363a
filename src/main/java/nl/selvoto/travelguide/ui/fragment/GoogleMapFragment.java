/*
 * Wraps a MapView in a touch-tracking layout and exposes the map through the MapFragment calls.
 * newInstance stores scroll, zoom-control and start-position settings in the arguments.
 * onCreateView applies them when the map arrives asynchronously, then tells the ready listener.
 * Until then the map field is null, so the calls that use it need isMapReady first; the listeners
 * kept in fields can be set at any time.
 */
package nl.selvoto.travelguide.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import nl.selvoto.travelguide.model.RouteDirection;
import nl.selvoto.travelguide.view.TouchTrackableFrameLayout;

/**
 * The map on Google Maps. It is ready once its MapView hands out the map; a touch on the collapsed
 * map asks the expand listener to expand it.
 */
public class GoogleMapFragment extends Fragment implements MapFragment {

    private GoogleMap map;
    private TouchTrackableFrameLayout layout;
    private TouchTrackableFrameLayout.TouchListener touchListener;
    private MapReadyListener readyListener;
    private MapExpandListener expandListener;
    private MapTouchListener mapTouchListener;
    /**
     * Set on the first touch end while an expand listener exists and never cleared here, so
     * expansion is requested once.
     */
    private boolean expanded;
    /**
     * Grows with each addRouteDirections call; duplicates are kept.
     */
    private final List<RouteDirection> routeDirections = new ArrayList<>();

    /**
     * The four values travel in the arguments Bundle, under the keys onMapReady reads back.
     */
    public static GoogleMapFragment newInstance(boolean scrollEnabled, boolean zoomControlsEnabled, double latitude, double longitude) {
        Bundle args = new Bundle();
        args.putBoolean("scroll", scrollEnabled);
        args.putBoolean("zoom", zoomControlsEnabled);
        args.putDouble("lat", latitude);
        args.putDouble("lng", longitude);
        GoogleMapFragment fragment = new GoogleMapFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = new TouchTrackableFrameLayout(getActivity());
        // A touch listener set before the view existed is applied now.
        layout.setTouchListener(touchListener);
        layout.setMapTouchListener(new MapTouchListener() {
            @Override
            public void onMapTouchEnd() {
                // Expansion is asked for only while a listener is set, that is while expandable,
                // and only once.
                if (expandListener != null && !expanded) {
                    expanded = true;
                    expandListener.onMapExpandChanged(true);
                }
                // The outside touch listener hears every touch end, expanded or not.
                if (mapTouchListener != null) {
                    mapTouchListener.onMapTouchEnd();
                }
            }
        });
        MapView mapView = new MapView(getActivity());
        layout.addView(mapView);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                Bundle args = getArguments();
                map.setScrollGesturesEnabled(args.getBoolean("scroll"));
                map.setZoomControlsEnabled(args.getBoolean("zoom"));
                // Opens at the given position at zoom 15.
                map.moveCamera(new LatLng(args.getDouble("lat"), args.getDouble("lng")), 15);
                // A listener set after the map is ready is never called, so callers can check
                // isMapReady too.
                if (readyListener != null) {
                    readyListener.onMapReady();
                }
            }
        });
        return layout;
    }

    /**
     * The recording stand-in map, or null before it is ready.
     */
    public GoogleMap getMap() {
        return map;
    }

    @Override
    public boolean isMapReady() {
        return map != null;
    }

    @Override
    public void setOnMapReadyListener(MapReadyListener listener) {
        readyListener = listener;
    }

    @Override
    public void clear() {
        // Like the other calls that use map, this needs the map to be ready.
        map.clear();
    }

    @Override
    public void setExpandable(boolean expandable, MapExpandListener listener) {
        // When not expandable, the listener is dropped, which stops the touch handler from
        // expanding.
        expandListener = expandable ? listener : null;
    }

    @Override
    public void setZoomControlsEnabled(boolean enabled) {
        map.setZoomControlsEnabled(enabled);
    }

    @Override
    public void setMyLocationEnabled(boolean enabled) {
        map.setMyLocationEnabled(enabled);
    }

    @Override
    public void setScrollEnabled(boolean enabled) {
        map.setScrollGesturesEnabled(enabled);
    }

    @Override
    public List<RouteDirection> addRouteDirections(List<RouteDirection> routeDirections) {
        this.routeDirections.addAll(routeDirections);
        // Returns the fragment's own list, so the caller sees later additions too.
        return this.routeDirections;
    }

    @Override
    public Marker addMarker(LatLng position, int iconResource, String title, float anchorU, float anchorV, boolean visible) {
        return map.addMarker(position, iconResource, title, visible);
    }

    @Override
    public void drawPolylines(List<List<LatLng>> polylines, boolean highlighted) {
        // Each point list becomes its own polyline, blue when highlighted and gray otherwise.
        for (List<LatLng> points : polylines) {
            map.addPolyline(points, highlighted ? Color.BLUE : Color.GRAY);
        }
    }

    @Override
    public void moveCamera(LatLng position, float zoom) {
        map.moveCamera(position, zoom);
    }

    @Override
    public void moveToBounds(LatLngBounds bounds, int padding) {
        map.moveCamera(bounds, padding);
    }

    @Override
    public void setTouchListener(TouchTrackableFrameLayout.TouchListener listener) {
        touchListener = listener;
        // Without a layout yet, onCreateView applies the stored listener.
        if (layout != null) {
            layout.setTouchListener(listener);
        }
    }

    @Override
    public void setMapTouchListener(MapTouchListener listener) {
        // Read on each touch end, so it can be swapped at any time.
        mapTouchListener = listener;
    }

    @Override
    public void setOnCameraChangeListener(GoogleMap.OnCameraChangeListener listener) {
        map.setOnCameraChangeListener(listener);
    }

    @Override
    public void setMyLocationButtonListener(GoogleMap.OnMyLocationButtonClickListener listener) {
        map.setOnMyLocationButtonClickListener(listener);
    }

    @Override
    public void setOnInfoWindowClickListener(GoogleMap.OnInfoWindowClickListener listener) {
        map.setOnInfoWindowClickListener(listener);
    }
}
