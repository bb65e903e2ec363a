// Stand-in for Google Play services Maps' Marker (the renderer is a host we lack): what was placed.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;
    private final int icon;
    private final String title;
    private final boolean visible;
    private boolean infoWindowShown;

    public Marker(LatLng position, int icon, String title, boolean visible) {
        this.position = position;
        this.icon = icon;
        this.title = title;
        this.visible = visible;
    }

    public LatLng getPosition() {
        return position;
    }

    /** The drawable resource of the marker's icon. */
    public int getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public boolean isVisible() {
        return visible;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
