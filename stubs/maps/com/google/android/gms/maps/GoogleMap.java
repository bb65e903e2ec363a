// Stand-in for Google Play services Maps' GoogleMap (the renderer is a host we lack): it draws
// nothing and records the markers, lines and camera fits, for tests to read; the controls it ignores.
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
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);
    private LatLngBounds bounds;
    private OnCameraChangeListener cameraChangeListener;
    private OnInfoWindowClickListener infoWindowClickListener;

    public Marker addMarker(LatLng position, int icon, String title, boolean visible) {
        Marker marker = new Marker(icon, title);
        markers.add(marker);
        return marker;
    }

    public void addPolyline(List<LatLng> points, int color) {
        polylines.add(points);
    }

    /** Removes the markers and lines. */
    public void clear() {
        markers.clear();
        polylines.clear();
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
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setScrollGesturesEnabled(boolean enabled) {
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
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

    /** The bounds the camera was last fitted to, or null. */
    public LatLngBounds getBounds() {
        return bounds;
    }
}
