// Stand-in for Google Play services Maps' GoogleMap (the renderer is a host we lack): it draws
// nothing and records the markers, lines, camera and controls, for tests to read.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<>();
    private final List<List<LatLng>> polylines = new ArrayList<>();
    private final List<Integer> polylineColors = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);
    private LatLngBounds bounds;
    private boolean myLocationEnabled, zoomControlsEnabled = true, scrollGesturesEnabled = true;
    private OnCameraChangeListener cameraChangeListener;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;

    public Marker addMarker(LatLng position, int icon, String title, boolean visible) {
        Marker marker = new Marker(position, icon, title, visible);
        markers.add(marker);
        return marker;
    }

    public void addPolyline(List<LatLng> points, int color) {
        polylines.add(points);
        polylineColors.add(color);
    }

    /** Removes the markers and lines. */
    public void clear() {
        markers.clear();
        polylines.clear();
        polylineColors.clear();
    }

    public void moveCamera(LatLng target, float zoom) {
        cameraPosition = new CameraPosition(target, zoom);
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(cameraPosition);
        }
    }

    /** Fits the camera to the bounds (recorded in getBounds). */
    public void moveCamera(LatLngBounds bounds, int padding) {
        this.bounds = bounds;
        moveCamera(bounds.getCenter(), cameraPosition.zoom);
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    /** Acts as a user's tap on the my-location button. */
    public boolean clickMyLocationButton() {
        return myLocationButtonClickListener != null && myLocationButtonClickListener.onMyLocationButtonClick();
    }

    /** Acts as a user's tap on a marker's info window. */
    public void clickInfoWindow(Marker marker) {
        if (infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    public List<List<LatLng>> getPolylines() {
        return polylines;
    }

    public List<Integer> getPolylineColors() {
        return polylineColors;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /** The bounds the camera was last fitted to, or null. */
    public LatLngBounds getBounds() {
        return bounds;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }

    public boolean isScrollGesturesEnabled() {
        return scrollGesturesEnabled;
    }
}
