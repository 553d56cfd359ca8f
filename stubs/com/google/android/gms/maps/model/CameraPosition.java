/*
 * Stand-in for the Play services Maps CameraPosition: Play services can't run here and the
 * served Maps versions are androidx-based, which doesn't fit the support library the app uses.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
