// Stand-in for Google Maps, which draws through Google Play services that this host lacks.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

/** A camera move that fits bounds into the map, worked out on the web Mercator projection. */
public final class CameraUpdate {
    static final float MAX_ZOOM = 21f;
    /** Width and height in pixels of the whole world at zoom 0. */
    private static final int WORLD_SIZE = 256;

    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLngBounds bounds, int padding) {
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The camera for a map of width x height pixels; as with Google's map, it needs a laid-out map. */
    CameraPosition apply(int width, int height) {
        if (width == 0 || height == 0)
            throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occurred for the map view.");

        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        if (lngSpan < 0)
            lngSpan += 360;
        double latSpan = mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude);
        double zoomX = log2((width - 2.0 * padding) / WORLD_SIZE * 360 / lngSpan);
        double zoomY = log2((height - 2.0 * padding) / WORLD_SIZE * 2 * Math.PI / latSpan);
        float zoom = (float) Math.min(MAX_ZOOM, Math.min(zoomX, zoomY));
        return new CameraPosition(bounds.getCenter(), zoom);
    }

    private static double mercatorY(double latitude) {
        double rad = Math.toRadians(latitude);
        return Math.log(Math.tan(Math.PI / 4 + rad / 2));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
