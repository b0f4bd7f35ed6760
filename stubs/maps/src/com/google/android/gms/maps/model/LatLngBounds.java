// Stand-in for Google Maps, which draws through Google Play services that this host lacks.
package com.google.android.gms.maps.model;

/** A latitude/longitude rectangle; east may lie west of west when it spans the 180th meridian. */
public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static Builder builder() {
        return new Builder();
    }

    public LatLng getCenter() {
        double lat = (southwest.latitude + northeast.latitude) / 2;
        double west = southwest.longitude;
        double east = northeast.longitude;
        if (east < west)
            east += 360;
        return new LatLng(lat, (west + east) / 2);
    }

    public boolean contains(LatLng point) {
        return southwest.latitude <= point.latitude && point.latitude <= northeast.latitude
                && containsLongitude(southwest.longitude, northeast.longitude, point.longitude);
    }

    static boolean containsLongitude(double west, double east, double lng) {
        return west <= east ? west <= lng && lng <= east : west <= lng || lng <= east;
    }

    /** Grows the smallest rectangle that holds every included point. */
    public static final class Builder {
        private double south = Double.POSITIVE_INFINITY;
        private double north = Double.NEGATIVE_INFINITY;
        private double west = Double.NaN;
        private double east = Double.NaN;

        public Builder include(LatLng point) {
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            double lng = point.longitude;
            if (Double.isNaN(west)) {
                west = lng;
                east = lng;
            } else if (!containsLongitude(west, east, lng)) {
                // Grow towards the side that needs the shorter stretch, across 180 if need be.
                double westward = ((west - lng) % 360 + 360) % 360;
                double eastward = ((lng - east) % 360 + 360) % 360;
                if (westward < eastward)
                    west = lng;
                else
                    east = lng;
            }
            return this;
        }

        public LatLngBounds build() {
            if (Double.isNaN(west))
                throw new IllegalStateException("no included points");
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
