// Stand-in for Google Maps, which draws through Google Play services that this host lacks.
package com.google.android.gms.maps;

/** The map's control settings. */
public final class UiSettings {
    private boolean zoomControlsEnabled = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
