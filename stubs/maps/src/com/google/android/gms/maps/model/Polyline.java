// Stand-in for Google Maps, which draws through Google Play services that this host lacks.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A line on the map, made from the options given to GoogleMap.addPolyline. */
public final class Polyline {
    private final List<LatLng> points;

    public Polyline(PolylineOptions options) {
        points = new ArrayList<>(options.getPoints());
    }

    public List<LatLng> getPoints() {
        return points;
    }
}
