/*
 * Stand-in for android-maps-utils' Cluster: android-maps-utils 0.5 can't be used here: its map is
 * Play services, whose served versions are androidx-based and don't fit the support library the
 * app uses.
 */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collection;

public interface Cluster<T extends ClusterItem> {
    LatLng getPosition();

    Collection<T> getItems();

    int getSize();
}
