// Stand-in for Google Maps, which draws through Google Play services that this host lacks.
package com.google.android.gms.maps;

import android.content.Context;

/** Makes the factories usable before a map is ready: they read resources through this context. */
public final class MapsInitializer {
    private static Context context;

    private MapsInitializer() {
    }

    public static synchronized void initialize(Context context) {
        MapsInitializer.context = context.getApplicationContext();
    }

    /** The context given to initialize, for the factories of the model package. */
    public static Context getContext() {
        return context;
    }
}
