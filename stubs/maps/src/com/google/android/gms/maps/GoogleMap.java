// Stand-in for Google Maps, which draws through Google Play services that this host lacks.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The map a MapView hands over. It keeps the markers, polylines and camera it is given; no tiles
 * are drawn.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    private final MapView mapView;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private int mapType = MAP_TYPE_NORMAL;
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0);
    private boolean loaded;
    private OnMapLoadedCallback loadedCallback;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;

    GoogleMap(MapView mapView) {
        this.mapView = mapView;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    /** The markers added so far, oldest first. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    /** The polylines added so far, oldest first. */
    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(polylines);
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.apply(mapView.getWidth(), mapView.getHeight());
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    void restoreCamera(CameraPosition position) {
        cameraPosition = position;
    }

    /** Called once, when the map has first been drawn; at once if it already has been. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        loadedCallback = callback;
        mapView.render();
    }

    /** The map view has drawn the map: the waiting loaded callback is told, once. */
    void onRendered() {
        loaded = true;
        OnMapLoadedCallback callback = loadedCallback;
        loadedCallback = null;
        if (callback != null)
            callback.onMapLoaded();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }
}
