// Stand-in for Google Maps, which draws through Google Play services that this host lacks.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

/** Builds camera moves. */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    /** A camera that shows the whole of bounds, padding pixels in from each edge of the map. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(bounds, padding);
    }
}
