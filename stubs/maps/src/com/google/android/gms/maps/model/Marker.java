// Stand-in for Google Maps, which draws through Google Play services that this host lacks.
package com.google.android.gms.maps.model;

/** A marker on the map, made from the options given to GoogleMap.addMarker. */
public final class Marker {
    private LatLng position;
    private float rotation;
    private final String title;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options) {
        position = options.getPosition();
        rotation = options.getRotation();
        title = options.getTitle();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    /** Opens the window with title and snippet; a marker without a title has none. */
    public void showInfoWindow() {
        infoWindowShown = title != null;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }
}
