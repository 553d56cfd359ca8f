/*
 * Stand-in for the Play services Maps CameraUpdateFactory: Play services can't run here and the
 * served Maps versions are androidx-based. Bounds are fitted in Web Mercator with 256 px tiles.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                return new CameraPosition(latLng, zoom);
            }
        };
    }

    /**
     * Centres the bounds and takes the largest zoom at which they fit the map, less padding px on
     * every side.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                double west = GoogleMap.worldX(bounds.southwest.longitude);
                double east = GoogleMap.worldX(bounds.northeast.longitude);
                if (east < west) {
                    east += 1;
                }
                double north = GoogleMap.worldY(bounds.northeast.latitude);
                double south = GoogleMap.worldY(bounds.southwest.latitude);
                double width = Math.max(1, map.viewportWidth() - 2 * padding);
                double height = Math.max(1, map.viewportHeight() - 2 * padding);
                double zoomX = Math.log(width / (GoogleMap.TILE_SIZE * (east - west))) / Math.log(2);
                double zoomY = Math.log(height / (GoogleMap.TILE_SIZE * (south - north))) / Math.log(2);
                LatLng center = new LatLng(GoogleMap.latitude((north + south) / 2),
                        GoogleMap.longitude((west + east) / 2));
                return new CameraPosition(center, (float) Math.min(zoomX, zoomY));
            }
        };
    }
}
