/*
 * Stand-in for the Play services Maps callback of the same name: Play services can't run here and
 * the served Maps versions are androidx-based, which doesn't fit the support library the app uses.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
