// Stand-in for Google Maps, which draws through Google Play services that this host lacks.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.maps.MapsInitializer;

/** Makes marker images; needs MapsInitializer.initialize first, as Google's factory does. */
public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    /** The image of a bitmap drawable resource (a vector or other XML drawable cannot be read). */
    public static BitmapDescriptor fromResource(int resourceId) {
        Bitmap bitmap = BitmapFactory.decodeResource(MapsInitializer.getContext().getResources(), resourceId);
        if (bitmap == null)
            throw new IllegalArgumentException("Failed to decode image: resource " + resourceId);
        return new BitmapDescriptor(bitmap);
    }
}
