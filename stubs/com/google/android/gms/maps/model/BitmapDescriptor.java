/*
 * Stand-in for the Play services Maps BitmapDescriptor: Play services can't run here and the
 * served Maps versions are androidx-based, which doesn't fit the support library the app uses.
 * Holds the marker image: a bitmap, or the hue of the default pin when the bitmap is null.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final Bitmap bitmap;
    final float hue;

    BitmapDescriptor(Bitmap bitmap, float hue) {
        this.bitmap = bitmap;
        this.hue = hue;
    }
}
