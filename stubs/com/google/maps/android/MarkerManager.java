/*
 * Stand-in for android-maps-utils' MarkerManager (its marker collections only): android-maps-utils
 * 0.5 can't be used here: its map is Play services, whose served versions are androidx-based and
 * don't fit the support library the app uses.
 */
package com.google.maps.android;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MarkerManager {
    private MarkerManager() {
    }

    /**
     * A group of markers on one map that can be listed and cleared together.
     */
    public static class Collection {
        private final GoogleMap map;
        private final List<Marker> markers = new ArrayList<>();

        public Collection(GoogleMap map) {
            this.map = map;
        }

        public Marker addMarker(MarkerOptions options) {
            Marker marker = map.addMarker(options);
            markers.add(marker);
            return marker;
        }

        public void clear() {
            for (Marker marker : markers) {
                marker.remove();
            }
            markers.clear();
        }

        public java.util.Collection<Marker> getMarkers() {
            return Collections.unmodifiableList(markers);
        }
    }
}
