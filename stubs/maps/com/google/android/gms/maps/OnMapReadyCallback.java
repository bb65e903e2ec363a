// Stand-in for Google Play services Maps' OnMapReadyCallback (the renderer is a host we lack).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
