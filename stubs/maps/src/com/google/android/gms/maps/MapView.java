// Stand-in for Google Maps, which draws through Google Play services that this host lacks.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * The view that holds a map. The activity forwards its lifecycle; the map counts as drawn once the
 * view is shown and laid out, which is when Google's view reports it loaded.
 */
public class MapView extends FrameLayout {
    private static final String STATE_KEY = "MapViewBundleKey";

    private GoogleMap map;
    private boolean shown;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Creates the map, with the camera saved by onSaveInstanceState if there is one. */
    public void onCreate(Bundle savedInstanceState) {
        map = new GoogleMap(this);
        Bundle state = savedInstanceState == null ? null : savedInstanceState.getBundle(STATE_KEY);
        if (state != null) {
            LatLng target = new LatLng(state.getDouble("lat"), state.getDouble("lng"));
            map.restoreCamera(new CameraPosition(target, state.getFloat("zoom")));
        }
    }

    /** Hands the map over on the main thread, after the calls now running, as Google's view does. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (map != null)
                    callback.onMapReady(map);
            }
        });
    }

    public void onStart() {
        shown = true;
        render();
    }

    public void onResume() {
        shown = true;
        render();
    }

    public void onPause() {
        shown = false;
    }

    public void onStop() {
        shown = false;
    }

    public void onDestroy() {
        map = null;
    }

    public void onLowMemory() {
        // Google's view frees its tile cache here; this stand-in keeps no tiles.
    }

    public void onSaveInstanceState(Bundle outState) {
        if (map == null)
            return;
        CameraPosition camera = map.getCameraPosition();
        Bundle state = new Bundle();
        state.putDouble("lat", camera.target.latitude);
        state.putDouble("lng", camera.target.longitude);
        state.putFloat("zoom", camera.zoom);
        outState.putBundle(STATE_KEY, state);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        render();
    }

    /** Draws the map while it is shown and has a size. */
    void render() {
        if (map != null && shown && getWidth() > 0 && getHeight() > 0)
            map.onRendered();
    }
}
