// Stand-in for Google Maps, which draws through Google Play services that this host lacks.
package com.google.android.gms.maps;

/** Receives the map once the MapView has created it. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
