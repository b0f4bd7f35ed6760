// Stand-in for Google Maps, which draws through Google Play services that this host lacks.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** An image for a marker. */
public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
