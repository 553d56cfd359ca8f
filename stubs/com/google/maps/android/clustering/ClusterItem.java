/*
 * Stand-in for android-maps-utils' ClusterItem: android-maps-utils 0.5 can't be used here: its map
 * is Play services, whose served versions are androidx-based and don't fit the support library the
 * app uses.
 */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();
}
