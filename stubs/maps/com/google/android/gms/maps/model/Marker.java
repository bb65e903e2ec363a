// Stand-in for Google Play services Maps' Marker (the renderer is a host we lack): what was placed.
package com.google.android.gms.maps.model;

public final class Marker {
    private final int icon;
    private final String title;

    public Marker(int icon, String title) {
        this.icon = icon;
        this.title = title;
    }

    /** The drawable resource of the marker's icon. */
    public int getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public void showInfoWindow() {
    }
}
