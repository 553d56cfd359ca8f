/*
 * Stand-in for the Play services Maps CameraUpdate: Play services can't run here and the served
 * Maps versions are androidx-based. Works out the new camera for a given map.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    CameraUpdate() {
    }

    abstract CameraPosition apply(GoogleMap map);
}
