package com.evverex.hire.localguide.arrayAdapters;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * One POI on the clustered map: its position, its guid in the local store and how many providers
 * it has, which MarkerRender reads to pick the icon.
 */
public class MyItem implements ClusterItem {

    private final LatLng position;
    public final String guid;
    public final int countProvider;

    public MyItem(LatLng position, String guid, int countProvider) {
        this.position = position;
        this.guid = guid;
        this.countProvider = countProvider;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }
}
