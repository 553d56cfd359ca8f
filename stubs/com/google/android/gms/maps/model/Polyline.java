/*
 * Stand-in for the Play services Maps Polyline: Play services can't run here and the
 * served Maps versions are androidx-based, which doesn't fit the support library the app uses.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<LatLng> points;

    public Polyline(PolylineOptions options) {
        points = new ArrayList<>(options.getPoints());
    }

    public List<LatLng> getPoints() {
        return points;
    }
}
