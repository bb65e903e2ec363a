package nl.selvoto.travelguide.ui.fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

import nl.selvoto.travelguide.model.RouteDirection;
import nl.selvoto.travelguide.view.TouchTrackableFrameLayout;

/**
 * The map of the detail screens, as a support Fragment made by the config's map fragment factory.
 */
public interface MapFragment {

    interface MapReadyListener {
        void onMapReady();
    }

    interface MapExpandListener {
        void onMapExpandChanged(boolean expanded);
    }

    interface MapTouchListener {
        void onMapTouchEnd();
    }

    boolean isMapReady();

    void setOnMapReadyListener(MapReadyListener listener);

    void clear();

    /**
     * A tap on the collapsed map asks the listener to expand it.
     */
    void setExpandable(boolean expandable, MapExpandListener listener);

    void setZoomControlsEnabled(boolean enabled);

    void setMyLocationEnabled(boolean enabled);

    void setScrollEnabled(boolean enabled);

    /**
     * Adds the route directions the map shows and returns all it shows.
     */
    List<RouteDirection> addRouteDirections(List<RouteDirection> routeDirections);

    Marker addMarker(LatLng position, int iconResource, String title, float anchorU, float anchorV, boolean visible);

    void drawPolylines(List<List<LatLng>> polylines, boolean highlighted);

    void moveCamera(LatLng position, float zoom);

    void moveToBounds(LatLngBounds bounds, int padding);

    void setTouchListener(TouchTrackableFrameLayout.TouchListener listener);

    void setMapTouchListener(MapTouchListener listener);

    void setOnCameraChangeListener(GoogleMap.OnCameraChangeListener listener);

    void setMyLocationButtonListener(GoogleMap.OnMyLocationButtonClickListener listener);

    void setOnInfoWindowClickListener(GoogleMap.OnInfoWindowClickListener listener);
}
