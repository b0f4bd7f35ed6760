// Stand-in for Google Maps, which draws through Google Play services that this host lacks.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** The points, colour and width of a line; each setter returns these options for chaining. */
public final class PolylineOptions {
    private final List<LatLng> points = new ArrayList<>();
    private int color = 0xff000000;
    private float width = 10;

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }
}
